package com.bramelia.android.reader.Models;

/**
 * One OPF manifest item; id must be non-null for EpubBook's lookups.
 */
public class ManifestItem {
    public String href;
    public String id;
    public String properties;

    public ManifestItem(String href, String id, String mediaType, String properties) {
        this.href = href;
        this.id = id;
        this.properties = properties;
    }
}
