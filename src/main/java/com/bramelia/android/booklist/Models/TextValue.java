/*
 * Immutable holder for one string, returned unchanged by getValue.
 */
package com.bramelia.android.booklist.Models;

public class TextValue {
    public TextValue(String s) {
        value = s;
    }

    private final String value;

    public String getValue() {
        return value;
    }
}
