/*
 * Lets the user rate and review one book, then either returns to the caller or opens the book's
 * info screen. onCreate reads the book, the account and two flags from the intent extras, then
 * fetches existing reviews through a ReviewManager while a blocking progress dialog is shown. If
 * the user has already reviewed the book, the activity finishes at once. Otherwise the review
 * layout and toolbar appear, and the toolbar's submit item validates the form and sends it through
 * a second ReviewManager. Both successful paths end in finishReview, which chooses the exit from
 * the flag that says whether the caller expects a result.
 */
package com.bramelia.android.booklist.Activties;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Helpers.BooklistActions;
import com.bramelia.android.booklist.Helpers.ReviewManager;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.login.Models.Account;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;

import app.login.helper.LoginHelper;
import app.util.DialogHelper;

import java.util.ArrayList;

public class ReviewActivity extends AppCompatActivity {

    private BooklistItem bookItem;
    private Account loginData;
    private boolean useActivityResult, readOnly;

    /**
     * No layout is set until this fetch answers, so the screen stays empty behind the progress
     * dialog in the meantime.
     */
    private void loadReview() {
        ReviewManager rm = new ReviewManager(ReviewActivity.this, loginData, bookItem);

        ProgressDialog pd = DialogHelper.createProgressDialog(ReviewActivity.this, "Loading...");
        // The user cannot dismiss the dialog, so only the callbacks below close it, and each
        // callback dismisses it first.
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        rm.setCallback(new ReviewManager.ReviewCallback() {
            @Override
            public void onReviews(ArrayList reviews, int totalReviews, float avgRatings, boolean alreadyDone) {
                pd.dismiss();

                // Only alreadyDone is used; the review list, count and average are ignored.
                if (alreadyDone) {
                    Toast.makeText(ReviewActivity.this, "You have already reviewed this book.", Toast.LENGTH_LONG).show();
                    finishReview();
                } else {
                    // The layout is set only here, so setupToolbar and submitReview can find their
                    // views only after this branch has run.
                    setContentView(R.layout.booklist_review);
                    setupToolbar();
                }

            }

            @Override
            public void onError(String message) {
                pd.dismiss();
                Toast.makeText(ReviewActivity.this, message, Toast.LENGTH_SHORT).show();
                // A failed fetch closes the activity without setting a result or opening book
                // info.
                finish();
            }
        });

        pd.show();
        rm.fetchReviews();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getTitle());
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The menu and item id are the ones from the new-user login screen, and its submit item
        // acts as the review's send action.
        toolbar.inflateMenu(R.menu.login_newuser_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (menuItem.getItemId() == R.id.login_newuser_submit) {
                    submitReview();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * With useActivityResult the caller gets RESULT_OK. Otherwise the book info screen is opened
     * for the same book and readOnly is passed on.
     */
    private void finishReview() {
        if (useActivityResult) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            BooklistActions ba = new BooklistActions(ReviewActivity.this, loginData, null);
            // finish() only marks the activity to close, so the next call can still start the new
            // screen from this context.
            finish();
            ba.openBookInfoForReview(bookItem, readOnly);
        }
    }

    private void submitReview() {

        RatingBar ratingBarReview = findViewById(R.id.booklist_review_ratingbar);
        TextView reviewTitle = findViewById(R.id.booklist_review_titleTextview);
        TextView reviewComment = findViewById(R.id.booklist_review_detailsTextview);
        boolean isError = false;

        // A rating of 0 means no stars were chosen. The checks stop at the first empty field, and
        // a single message covers all three fields.
        if (ratingBarReview.getRating() == 0f) {
            isError = true;
        } else if (reviewTitle.getText().toString().isEmpty()) {
            isError = true;
        } else if (reviewComment.getText().toString().isEmpty()) {
            isError = true;
        }

        if (isError) {
            new MaterialAlertDialogBuilder(ReviewActivity.this, R.style.AlertDialogCustoms)
                    .setTitle("Incomplete Form!")
                    .setMessage("Rating, Title and Comment cannot be empty.")
                    .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            // On a validation error nothing is sent, and the form keeps what was typed.
            return;
        }

        ReviewManager rm = new ReviewManager(ReviewActivity.this, loginData, bookItem);

        ProgressDialog pd = DialogHelper.createProgressDialog(ReviewActivity.this, "Submitting...");
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        rm.setCallback(new ReviewManager.ReviewCallback() {
            @Override
            public void onReviews(ArrayList reviews, int totalReviews, float avgRatings, boolean alreadyDone) {
                pd.dismiss();
                finishReview();
            }

            @Override
            public void onError(String message) {
                // On failure only the alert is shown, and the activity stays open so the user can
                // submit again.
                pd.dismiss();
                new MaterialAlertDialogBuilder(ReviewActivity.this, R.style.AlertDialogCustoms)
                        .setTitle(R.string.common_error_title)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });

        pd.show();
        rm.sendReview(ratingBarReview.getRating(), reviewTitle.getText().toString(), reviewComment.getText().toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The book item comes as JSON. Both booleans default to false when missing, so the default
        // exit opens book info in non-read-only mode.
        bookItem = new Gson().fromJson(getIntent().getExtras().getString("BOOKLIST_TAG_BOOKLIST_ITEM"), BooklistItem.class);
        loginData = new Gson().fromJson(
                getIntent().getExtras().getString(LoginHelper.LOGIN_EXTRA), Account.class);
        useActivityResult = getIntent().getExtras().getBoolean("TAG_USE_ACTIVITY_RESULT", false);
        readOnly = getIntent().getExtras().getBoolean("TAG_NOMODIFY", false);

        loadReview();
    }
}
