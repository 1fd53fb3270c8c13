package com.bramelia.android.reader.Models;

import java.util.ArrayList;

/**
 * OPF metadata. author is the dc:creator; cover is set by OpfParser once the manifest is resolved.
 */
public class Metadata {
    public String title;
    public String author;
    public String identifier;
    public String cover;
    public ArrayList metaGroups;

    public Metadata(String title, String dir, String creator, String publisher, String language, String identifier,
                    String subject, String description, String contributor, String date, String type, String format,
                    String source, String relation, String coverage, String rights, ArrayList metaGroups) {
        this.title = title;
        this.author = creator;
        this.identifier = identifier;
        this.metaGroups = metaGroups;
    }
}
