package com.bramelia.android.booklist.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson page wrapper. getData returns the raw BookUrl list, or null when "data" is absent.
 */
public class PagedResponse {
    @SerializedName("current_page")
    @Expose
    private Integer currentPage;
    @SerializedName("data")
    @Expose
    private List<BookUrl> items = null;

    public List getData() {
        return items;
    }
}
