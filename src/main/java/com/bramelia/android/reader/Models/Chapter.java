package com.bramelia.android.reader.Models;

import java.io.File;
import java.util.ArrayList;

/**
 * TOC entry: its title, the file it links to (with any #fragment) and its sub-entries.
 */
public class Chapter {
    public String title;
    public File file;
    public ArrayList<Chapter> children;

    public Chapter(String id, String playOrder, String title, File file, ArrayList<Chapter> children) {
        this.title = title;
        this.file = file;
        this.children = children;
    }
}
