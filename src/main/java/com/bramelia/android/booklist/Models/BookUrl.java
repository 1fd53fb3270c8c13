/*
 * Gson model holding a single string read from the JSON key "url".
 */
package com.bramelia.android.booklist.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BookUrl {
    @SerializedName("url")
    @Expose
    private String url;

    public String getUrl() {
        return url;
    }
}
