package com.bramelia.android.reader.Models;

/**
 * One in-book search hit. position is the spine index (-1 marks the loading row, -2 no results);
 * query is what the page highlights with findAll.
 */
public class SearchResult {
    public int position;
    public String query;
    private final String snippet;

    public SearchResult(int position, String query, String snippet) {
        this.position = position;
        this.query = query;
        this.snippet = snippet;
    }

    public String getSnippet() {
        return snippet;
    }
}
