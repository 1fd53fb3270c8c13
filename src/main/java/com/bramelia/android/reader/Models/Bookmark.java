/*
 * Plain holder for one bookmark: an integer position, a label and a fractional progress, kept in
 * public fields that also have accessors, so serializers and callers can use either.
 */
package com.bramelia.android.reader.Models;

public class Bookmark {
    /**
     * Same text as the preference key under which EpubBook stores and reads a book's bookmark
     * list.
     */
    public static final String TAG_BOOKMARKS = "TAG_BOOKMARKS";
    public int pos;
    public String label;
    public float percent;

    public String getLabel() {
        return label;
    }

    public float getPercent() {
        return percent;
    }

    public int getPos() {
        return pos;
    }

    public Bookmark() {
        this.percent = 0f;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    @Override
    public String toString() {
        return "Bookmark{" +
                "pos=" + pos +
                ", label='" + label + '\'' +
                ", percent=" + percent +
                '}';
    }

    /**
     * percent starts at 0 when it is not given, as in the no-argument constructor.
     */
    public Bookmark(int pos, String label) {
        this.percent = 0f;
        this.pos = pos;
        this.label = label;
    }

    public Bookmark(int pos, float percent, String label) {
        this.pos = pos;
        this.percent = percent;
        this.label = label;
    }

}
