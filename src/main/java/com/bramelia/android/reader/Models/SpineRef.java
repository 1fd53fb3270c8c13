package com.bramelia.android.reader.Models;

/**
 * idref is matched against manifest item ids ignoring case; its spine position is the chapter
 * index.
 */
public class SpineRef {
    public String idref;
    public String properties;

    public SpineRef(String idref, String properties) {
        this.idref = idref;
        this.properties = properties;
    }
}
