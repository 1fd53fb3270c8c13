/*
 * Holds layout, orientation and spread strings; EpubBook compares them case-insensitively to
 * choose paging and rotation behaviour.
 */
package com.bramelia.android.reader.Models;

public class DisplayOptions {
    public String layout;
    public String orientation;
    public String spread;

    public DisplayOptions(String layout, String orientation, String spread) {
        this.layout = layout;
        this.orientation = orientation;
        this.spread = spread;
    }
}
