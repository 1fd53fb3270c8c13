/*
 * One OPF meta entry, holding its text value and the attributes that readDisplayOptions scans for
 * rendition properties.
 */
package com.bramelia.android.reader.Models;

import java.util.ArrayList;

public class MetaGroup {
    public ArrayList metaProperties;
    public String value;

    public MetaGroup(ArrayList metaProperties, String value) {
        this.metaProperties = metaProperties;
        this.value = value;
    }
}
