package com.bramelia.android.reader.Models;

/**
 * A place in a reflowable book: the chapter (its pager item) and the progress inside it.
 */
public class PagePosition {
    public int chapterIndex;
    public float fraction;
}
