package com.bramelia.android.reader.Models;

/**
 * One estimated page of a reflowable book, as EpubBook lists them.
 */
public class PageEntry extends PagePosition {

    public PageEntry(float progress, int chapterIndex, int pageWithinChapter, int pages, int chapterCount) {
        this.chapterIndex = chapterIndex;
        this.fraction = progress;
    }
}
