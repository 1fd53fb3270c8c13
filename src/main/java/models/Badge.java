/*
 * Holds a badge as Gson maps it from JSON: slug, text, tip and icon strings keyed by their
 * serialized names. Only icon and text have getters, and toString prints all four.
 */
package models;

import com.google.gson.annotations.SerializedName;

public class Badge {

    @SerializedName("slug")
    private String slug;

    @SerializedName("text")
    private String text;

    @SerializedName("tip")
    private String tip;

    @SerializedName("icon")
    private String icon;

    public Badge() {
    }

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "Badge{" +
                "slug='" + slug + '\'' +
                ", text='" + text + '\'' +
                ", tip='" + tip + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }
}
