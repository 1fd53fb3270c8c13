/*
 * Holds one user review as Gson maps it: date, star rating, content and title, all kept as
 * strings. Only content and title have getters.
 */
package models;

import com.google.gson.annotations.SerializedName;

public class ReviewsItem {
    @SerializedName("review_date")
    private String reviewDate;

    /**
     * The rating is a String, so Gson reads a numeric JSON value as text; it needs parsing before
     * any arithmetic.
     */
    @SerializedName("star")
    private String star;

    @SerializedName("content")
    private String content;

    @SerializedName("review_title")
    private String reviewTitle;

    public ReviewsItem() {
    }

    public String getContent() {
        return content;
    }

    public String getReviewTitle() {
        return reviewTitle;
    }

    @Override
    public String toString() {
        return "ReviewsItem{" +
                "review_date = '" + reviewDate + '\'' +
                ",star = '" + star + '\'' +
                ",content = '" + content + '\'' +
                ",review_title = '" + reviewTitle + '\'' +
                "}";
    }
}
