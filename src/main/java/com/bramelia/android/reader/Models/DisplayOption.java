package com.bramelia.android.reader.Models;

/**
 * One option element of the iBooks display-options file.
 */
public class DisplayOption {
    public String name;
    public String value;

    public DisplayOption(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
