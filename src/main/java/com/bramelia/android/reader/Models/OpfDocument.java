/*
 * Parsed package document fields; version stays -1 when the parser sets none.
 */
package com.bramelia.android.reader.Models;

import java.util.ArrayList;

public class OpfDocument {
    public ArrayList manifest;
    public Metadata metadata;
    public String pageDirection;
    public ArrayList spine;
    public String tocPath;
    public float version = -1;
}
