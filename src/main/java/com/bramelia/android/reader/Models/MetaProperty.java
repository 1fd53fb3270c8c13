package com.bramelia.android.reader.Models;

/**
 * One attribute of a meta entry; readDisplayOptions matches on property, not value.
 */
public class MetaProperty {
    public String value;
    public String property;

    public MetaProperty(String value, String property) {
        this.value = value;
        this.property = property;
    }
}
