/*
 * Fetches and posts reviews for one book through HttpPostTask and reports results through a
 * ReviewCallback. parseReviews fills three shared fields: review count, rating sum and whether the
 * current user has a review. The fetch callback reads them right after parsing to report the
 * total, average and own-review flag. The fields are reset at the start of each parse, so
 * overlapping fetches on one instance share them.
 */
package com.bramelia.android.booklist.Helpers;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.booklist.Models.Review;
import com.bramelia.android.login.Models.Account;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.HttpPostTask;

public class ReviewManager {
    private final Context context;
    private final Account user;
    private final BooklistItem book;

    /**
     * Count and sum are floats so the average divides in floating point. For example, a sum of 7
     * over 2 reviews gives 3.5, not 3.
     */
    private float reviewCount = 0;
    private float ratingSum = 0;
    private boolean hasOwnReview = false;

    /**
     * May be left unset, in which case results and errors are silently dropped.
     */
    private ReviewCallback callback;

    public ReviewManager(Context context, Account user, BooklistItem book) {
        this.context = context;
        this.user = user;
        this.book = book;
    }

    public void setCallback(ReviewCallback callback) {
        this.callback = callback;
    }

    public void fetchReviews() {
        String query = new Uri.Builder()
                .appendQueryParameter("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789")
                .appendQueryParameter("book_id", book.getBookId())
                .build().getEncodedQuery();

        HttpPostTask.ResponseCallback listener = new HttpPostTask.ResponseCallback() {
            @Override
            public void onResult(String result, String statusCode) {
                if (result == null) {
                    if (callback != null)
                        callback.onError(context.getString(R.string.common_error_msg));

                } else {
                    try {
                        // A literal "false" in any case means the book has no reviews and reports
                        // zero count, zero average and no own review.
                        if (result.equalsIgnoreCase("false")) {
                            if (callback != null)
                                callback.onReviews(new ArrayList<>(), 0, 0, false);

                        } else {
                            // For example, stars of 4, 5 and 3 give a count of 3, a sum of 12 and
                            // an average of 4.0.
                            ArrayList reviews = parseReviews(result);
                            // An empty array averages to zero, as "false" does, not to 0/0.
                            if (callback != null)
                                callback.onReviews(reviews, (int) reviewCount, reviewCount == 0 ? 0 : ratingSum / reviewCount, hasOwnReview);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null)
                            callback.onError(context.getString(R.string.login_authenticate_error_server));

                    }
                }
            }
        };
        HttpPostTask postTask = new HttpPostTask(query, listener);
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.bookstore.example/index.php/api/get_reviews");
    }

    /**
     * Resetting first keeps totals from an earlier call out of this result. Each review adds one
     * to the count and its stars to the sum. The current user's review is inserted at the front,
     * so it is listed first.
     */
    private ArrayList parseReviews(String result) throws ParseException, JSONException {
        reviewCount = 0;
        ratingSum = 0;
        hasOwnReview = false;

        ArrayList reviews = new ArrayList();
        JSONArray array = new JSONArray(result);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Review review = new Review(object);

            reviewCount++;
            ratingSum += review.getStar();

            // Matching ignores case. If the user has several reviews, each later one is inserted
            // ahead of the earlier ones.
            if (review.getUserId().equalsIgnoreCase(user.username)) {
                hasOwnReview = true;
                reviews.add(0, review);
            } else {
                reviews.add(review);
            }
        }
        return reviews;
    }

    /**
     * Stars are sent as the float's text, so 4 becomes "4.0".
     */
    public void sendReview(float stars, String title, String text) {
        String query = new Uri.Builder()
                .appendQueryParameter("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789")
                .appendQueryParameter("book_id", book.getBookId())
                .appendQueryParameter("user_id", user.username)
                .appendQueryParameter("star", String.valueOf(stars))
                .appendQueryParameter("title", title)
                .appendQueryParameter("content", text)
                .build().getEncodedQuery();

        HttpPostTask.ResponseCallback listener = new HttpPostTask.ResponseCallback() {
            @Override
            public void onResult(String result, String statusCode) {
                if (result == null) {
                    if (callback != null)
                        callback.onError(context.getString(R.string.common_error_msg));

                } else {
                    // Only a reply of "success" in any case counts as sent. It is reported as an
                    // empty list with hasOwnReview true, and any other reply text is passed
                    // unchanged to onError.
                    if (result.equalsIgnoreCase("success")) {
                        if (callback != null)
                            callback.onReviews(new ArrayList<>(), 0, 0, true);

                    } else {
                        if (callback != null)
                            callback.onError(result);

                    }
                }
            }
        };
        HttpPostTask postTask = new HttpPostTask(query, listener);
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.bookstore.example/index.php/api/send_review");
    }

    /**
     * onReviews serves both fetching and sending. After a send it carries an empty list with zero
     * totals and hasOwnReview set to true.
     */
    public interface ReviewCallback {
        void onReviews(ArrayList reviews, int totalReviews, float averageStars, boolean hasOwnReview);

        void onError(String error_text);
    }
}
