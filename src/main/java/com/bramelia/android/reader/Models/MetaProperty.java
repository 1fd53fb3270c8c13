package com.bramelia.android.reader.Models;

/**
 * One attribute of a meta entry; readDisplayOptions matches on attributeValue, not attributeName.
 */
public class MetaProperty {
    public String attributeName;
    public String attributeValue;

    public MetaProperty(String attributeName, String attributeValue) {
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
    }
}
