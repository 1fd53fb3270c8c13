package com.bramelia.android.booklist.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson page wrapper. getData returns the items, or null when "data" is absent.
 */
public class PagedResponse<T> {
    @SerializedName("current_page")
    @Expose
    private Integer currentPage;
    @SerializedName("data")
    @Expose
    private List<T> items = null;

    public List<T> getData() {
        return items;
    }
}
