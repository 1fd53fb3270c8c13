/*
 * A stored text highlight located by its start and end XPath, with a spine position, a progress
 * and an id that alone decides equality.
 */
package com.bramelia.android.reader.Models;

import androidx.annotation.Nullable;

import com.bramelia.android.R;

public class Highlight {

    public int colorRes;
    public int position;
    public float progress;
    public long id;
    public String text;
    public String startXPath;
    public String endXPath;

    public Highlight(int position, float progress, long id, String startXpath, String endXPath) {
        this.position = position;
        this.progress = progress;
        this.startXPath = startXpath;
        this.endXPath = endXPath;
        this.id = id;
        // Every new highlight starts with the orange color resource.
        this.colorRes = R.color.reader_highlight_orange;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Equality is by id alone, so list lookups such as remove or contains find a highlight by
        // its id.
        if (obj instanceof Highlight) {
            Highlight h = (Highlight) obj;
            return h.id == this.id;
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public String toString() {
        return id + "";
    }
}
