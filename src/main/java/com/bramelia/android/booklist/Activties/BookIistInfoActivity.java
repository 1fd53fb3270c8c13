/*
 * Shows the details and reviews of one book and lets the user download, read, borrow or return it.
 * onCreate decodes the book and the logged-in account from JSON intent extras, fills in the static
 * fields, creates a BooklistActions helper whose completion callback refreshes the download
 * status, and then starts a review load. The download status shown on the buttons is re-read from
 * BookDownloadService on three occasions: at start, when a helper action completes, and when a
 * download broadcast arrives between onResume and onPause. A non-null beacon id puts the screen in
 * borrow mode, which changes the status views, the main button and the options icon. getBook and
 * returnBook close the screen after handing the book to the helper.
 */
package com.bramelia.android.booklist.Activties;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Helpers.BooklistActions;
import com.bramelia.android.booklist.Helpers.BooklistLoader;
import com.bramelia.android.booklist.Helpers.ReviewManager;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.common.Views.CoverImageView;
import com.bramelia.android.login.Models.Account;
import com.google.gson.Gson;

import adapter.ReviewAdapter;
import app.login.helper.LoginHelper;
import app.util.DialogHelper;

import java.util.ArrayList;

public class BookIistInfoActivity extends AppCompatActivity {
    private BooklistItem book;
    private Account loginUser;
    private BooklistActions bookActionHelper;
    /**
     * Read from the "BEACON_TAG_UUID" extra. When non-null, the status views are hidden, the main
     * button reads borrow, getBook calls borrowBook and the options icon is hidden.
     */
    private String beaconUuid;
    /**
     * Ignores the broadcast's contents and simply re-reads the status, so any broadcast on the
     * filter refreshes the buttons.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDownloadStatus(loginUser);
        }
    };

    /**
     * Runs on every review load and builds a fresh adapter each time, so a reload replaces the
     * whole list rather than adding to it.
     */
    private void setupReviewList(ArrayList reviews) {
        RecyclerView recyclerView = findViewById(R.id.booklist_info_activity_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        // Auto-measure lets the list take the height of its content instead of a fixed viewport.
        linearLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(new ReviewAdapter(reviews, loginUser));
    }

    /**
     * The progress dialog is shown, and errors are toasted, only when scrollToReview is set. A
     * plain load runs silently and never shows the dialog. The dialog cannot be cancelled, so the
     * user waits for onReviews or onError.
     */
    private void loadBookDetails(boolean scrollToReview) {
        // A new manager and dialog are made on each call, even when the dialog is never shown.
        ReviewManager manager = new ReviewManager(this, loginUser, book);
        ProgressDialog dialog = DialogHelper.createProgressDialog(this, "Loading...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        manager.setCallback(new ReviewManager.ReviewCallback() {
            @Override
            public void onReviews(ArrayList reviews, int totalReviews, float averageStars, boolean isOwnerReviewed) {
                setupReviewList(reviews);
                RatingBar ratingBar = findViewById(R.id.booklist_info_activity_ratingbar);
                TextView tvRating = findViewById(R.id.booklist_info_activity_textview_rating);
                ratingBar.setVisibility(View.VISIBLE);
                tvRating.setVisibility(View.VISIBLE);
                // The button is set both ways on each load, so a reload after the owner adds a
                // review hides it.
                if (isOwnerReviewed) {
                    findViewById(R.id.booklist_info_activity_Imagebutton_addreview).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.booklist_info_activity_Imagebutton_addreview).setVisibility(View.VISIBLE);
                }
                // With no reviews the bar and label are still made visible but keep whatever
                // rating and text the layout gave them.
                if (reviews.size() > 0) {
                    ratingBar.setRating(averageStars);
                    tvRating.setText("(" + totalReviews + " Reviews)");
                }
                if (scrollToReview) {
                    dialog.dismiss();
                    // The 100 ms delay lets the layout pass for the new adapter run before getY is
                    // read. The target is 100 px below the list's top, so a list at Y = 850
                    // scrolls to 950.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final NestedScrollView scrollview = findViewById(R.id.booklist_info_activity_scrollview);
                            scrollview.smoothScrollTo(0, ((int) findViewById(R.id.booklist_info_activity_recyclerview).getY()) + 100);
                        }
                    }, 100);
                }
            }

            @Override
            public void onError(String message) {
                // On a silent load, failures are dropped without any message.
                if (scrollToReview){
                    dialog.dismiss();
                    Toast.makeText(BookIistInfoActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The dialog is shown before the fetch starts, so it is already up when either callback
        // dismisses it.
        if (scrollToReview) {
            dialog.show();
        }
        manager.fetchReviews();
    }

    /**
     * Takes a View so it can be bound as a click handler from the layout.
     */
    public void addReview(View view) {
        bookActionHelper.openReview(book, true, false);
    }

    /**
     * In beacon mode the book is borrowed with the beacon id. Otherwise the helper handles it as a
     * cover click. The screen finishes in both cases, without waiting for the action's outcome.
     */
    public void getBook(View view) {
        CoverImageView coverImageView = findViewById(R.id.booklist_info_activity_imageview_cover);
        if (beaconUuid != null) {
            bookActionHelper.borrowBook(book, beaconUuid);
        } else {
            bookActionHelper.handleClick(book, coverImageView);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload the reviews and scroll to them after a successful result
        if (requestCode == 1223 && resultCode == RESULT_OK) {
            loadBookDetails(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.booklist_info_activity);
        // setDefaultNightMode applies to the whole app, not just this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        Gson gson = new Gson();
        // The intent must carry extras. Both the book and the account arrive as Gson JSON strings
        // and are needed by the rest of the screen.
        book = gson.fromJson(getIntent().getExtras().getString("BOOKLIST_TAG_BOOKLIST_ITEM"), BooklistItem.class);
        loginUser = gson.fromJson(getIntent().getExtras().getString(LoginHelper.LOGIN_EXTRA), Account.class);

        // A missing extra leaves this null, which means the normal download mode.
        beaconUuid = getIntent().getExtras().getString("BEACON_TAG_UUID");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.common_about));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The options listener reads bookActionHelper only when clicked, so binding before the
        // helper exists is fine.
        bindBookDetails();
        bookActionHelper = new BooklistActions(this, loginUser, new BooklistActions.ActionCallback() {
            @Override
            public void onComplete() {
                updateDownloadStatus(loginUser);
            }
        });
        // Sets the initial status before any broadcast or callback arrives.
        updateDownloadStatus(loginUser);

        // A missing "TAG_GOTOREVIEW" extra gives a silent load with no dialog and no scroll.
        loadBookDetails(getIntent().getExtras().getBoolean("TAG_GOTOREVIEW", false));
    }

    // [BookDownloadService] unregister download receiver
    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(this.downloadReceiver);
    }

    // [BookDownloadService] register download receiver
    @Override
    public void onResume() {
        super.onResume();

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        registerReceiver(this.downloadReceiver, new IntentFilter("com.bramelia.android.Book_Download_Service"), Context.RECEIVER_NOT_EXPORTED);
    }

    public void returnBook(View view) {
        bookActionHelper.returnBook(book, view, getApplicationContext());
        finish();
    }

    /**
     * Checks run in a fixed order: beacon mode first, then the no-modify flag, then the download
     * status. Each early return skips the later steps, including the return-button check.
     */
    private void updateDownloadStatus( Account loginUser) {
        final ProgressBar statusProgressBar = findViewById(R.id.booklist_info_activity_progressBar_status);
        final ImageView statusImageView = findViewById(R.id.booklist_info_activity_imageview_status);

        final Button getbookbutton = findViewById(R.id.booklist_info_activity_button_getbook);
        final Button returnButton = findViewById(R.id.booklist_info_activity_button_returnBook);

        if (beaconUuid != null) {
            statusProgressBar.setVisibility(View.GONE);
            statusImageView.setVisibility(View.GONE);
            getbookbutton.setText(R.string.common_borrow);
            return;
        }

        // "TAG_NOMODIFY" removes the main button entirely instead of relabelling it.
        if (getIntent().getExtras().getBoolean("TAG_NOMODIFY", false)) {
            statusProgressBar.setVisibility(View.GONE);
            statusImageView.setVisibility(View.GONE);
            getbookbutton.setVisibility(View.GONE);
            return;
        }

        // 1 = downloading, 2 = downloaded, 0 = not downloaded
        int download_status = BookDownloadService.getBookStatus(this, loginUser.username, book.getBookId());
        // A status outside 0, 1 and 2 leaves the views as they were.
        if (download_status == 1) {
            statusProgressBar.setVisibility(View.VISIBLE);
            statusImageView.setImageResource(R.drawable.ic_downloading);
            statusImageView.setVisibility(View.VISIBLE);
            getbookbutton.setText(R.string.common_cancel);

        }
        else if (download_status == 2) {
            statusImageView.setImageResource(R.drawable.ic_download_done);
            statusImageView.setVisibility(View.VISIBLE);
            statusProgressBar.setVisibility(View.GONE);
            getbookbutton.setText(R.string.common_read);

        }
        else if (download_status == 0) {
            statusProgressBar.setVisibility(View.GONE);
            statusImageView.setVisibility(View.GONE);
            getbookbutton.setText(R.string.common_download);

        }

        // This only ever makes the return button visible and never hides it. For an owned book
        // that is neither preview nor pocket, the button keeps its layout visibility.
        if (getApplicationContext().getResources().getBoolean(R.bool.isBramelia)) {
            if (book.isPreview() || book.isPocket() || !book.isOwned()) {
                returnButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindBookDetails() {
        final CoverImageView coverImageView = findViewById(R.id.booklist_info_activity_imageview_cover);
        coverImageView.loadCover(book, null, CoverImageView.STYLE_INFO);

        final ImageView imageViewOptions = findViewById(R.id.booklist_info_activity_imageview_options);

        // The icon is hidden in beacon mode, but its click listener is still attached below.
        if (beaconUuid != null) {
            imageViewOptions.setVisibility(View.GONE);
        }
        imageViewOptions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                bookActionHelper.showPopupMenuWithOptions(view, book, true);
            }
        });

        final TextView textViewTitle = findViewById(R.id.booklist_info_activity_textview_title);
        textViewTitle.setText(book.getTitle());

        final TextView textViewAuthor = findViewById(R.id.booklist_info_activity_textview_author);
        textViewAuthor.setText(book.getAuthor());

        final TextView textViewPublisher = findViewById(R.id.booklist_info_activity_textview_publisher);
        textViewPublisher.setText(book.getPublisher());

        final TextView textViewIsbn = findViewById(R.id.booklist_info_activity_textview_isbn);
        textViewIsbn.setText(book.getIsbn());

        final TextView textViewType = findViewById(R.id.booklist_info_activity_textview_type);
        textViewType.setText(book.getEpubType());

        final TextView textViewCategory = findViewById(R.id.booklist_info_activity_textview_category);
        // The category id is turned into a display name by BooklistLoader.
        textViewCategory.setText(BooklistLoader.getCategoryName(this, book.getCategoryId()));

        final TextView textViewSynopsis = findViewById(R.id.booklist_info_activity_textView_synopsis);
        String synopsis = book.getSynopsis();
        // fromHtml strips the markup. Emptiness is tested on the raw string, so a synopsis such as
        // "<p></p>" shows as blank text instead of the fallback.
        String plainSynopsis = Html.fromHtml(synopsis).toString();
        if (synopsis.isEmpty()) {
            plainSynopsis = "No synopsis available.";
        }
        textViewSynopsis.setText(plainSynopsis);
    }

}
