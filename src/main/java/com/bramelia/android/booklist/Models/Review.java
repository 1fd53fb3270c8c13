/*
 * Builds an immutable book review from a JSON object. Every key is required: a missing one throws
 * JSONException. The star value must be a numeric string, or parseFloat throws
 * NumberFormatException. The review date is parsed as "yyyy-MM-dd HH:mm:ss" and reformatted as an
 * English "MMMM dd, yyyy" string. Text that does not fit that pattern throws ParseException.
 */
package com.bramelia.android.booklist.Models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Review {
    public Review(JSONObject review) throws ParseException, JSONException {
        userId = review.getString("user_id");
        title = review.getString("title");
        content = review.getString("content");
        fullname = review.getString("fullname");
        star = Float.parseFloat(review.getString("star"));

        reviewDate = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(review.getString("review_date")));

    }

    private final String userId;
    private final String title;
    private final String content;
    private final String fullname;
    private final String reviewDate;
    private final Float star;

    public String getContent() {
        return content;
    }
    public Float getStar() {return star;}
    public String getReviewDate() {return reviewDate;}

    public String getTitle() {
        return title;
    }


    public String getUserId() {
        return userId;
    }

    public String getFullname() {
        return fullname;
    }


}
