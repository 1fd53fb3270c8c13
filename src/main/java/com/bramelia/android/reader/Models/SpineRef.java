/*
 * One spine item reference; idref is matched case-insensitively against a manifest item's id.
 */
package com.bramelia.android.reader.Models;

public class SpineRef {
    public String idref;
    public String linear;

    public SpineRef(String idref, String linear) {
        this.idref = idref;
        this.linear = linear;
    }
}
