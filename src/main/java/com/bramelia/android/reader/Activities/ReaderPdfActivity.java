/*
 * Runs the PDF reader screen. onCreate reads the user and book from JSON intent extras, shows the
 * book cover on a loading layer, and deletes the app's private files on a background thread before
 * setupUi builds the bars, toolbar and seek bar and slides the loading layer away. One main-thread
 * Handler queues the delayed bar hiding and cover slide, and onDestroy cancels both and deletes
 * the files again. A back press first slides the loading layer back in, then leaves once that
 * animation has had time to run. onResume reports a screen view tagged with the account and book
 * ids.
 */
package com.bramelia.android.reader.Activities;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.R;
import com.bramelia.android.login.Models.Account;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import app.util.AnimationHelper;
import app.util.FileUtils;
import app.util.FullscreenHelper;

import java.io.File;

import app.reader.page.PdfTocDialog;

public class ReaderPdfActivity extends AppCompatActivity {
    /**
     * Stays null until setupSystemBars runs, which is why hideBarsRunnable checks it before use.
     */
    public FullscreenHelper fullscreen;
    public Account userAccount;

    /**
     * In milliseconds: 200 ms for every bar and loading-layer slide, and the back-press delay is
     * twice this, 400 ms.
     */
    private final int animationDuration = 200;
    /**
     * Created with the activity, so it posts to the main thread; it holds the queued bar hide and
     * cover slide that onDestroy cancels.
     */
    private final Handler handler = new Handler();
    private BooklistItem bookItem;

    private View loadingLayout;
    private ImageView loadingCover;
    private SeekBar seekBar;

    /**
     * False until the back-press slide has played; the delayed callback sets it so the second
     * onBackPressed call really leaves.
     */
    private boolean backConfirmed;

    /**
     * Runs only after the background cache clear succeeds, and bookItem and loadingCover are
     * already set by onCreate by then.
     */
    private void setupUi() {
        setupSystemBars();
        setupToolbar();
        showLoadingAnimation();
    }

    private void setupSystemBars() {
        fullscreen = new FullscreenHelper(this, getWindow().getDecorView(), View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        fullscreen.setKeepScreenOn();

        View topBar = findViewById(R.id.reader_pdf_topBar);
        View bottomBar = findViewById(R.id.reader_pdf_bottomBar);

        // Bottom padding equal to the navigation bar height keeps the bottom bar's controls above
        // the system buttons when the system UI is shown.
        if (FileUtils.hasNavigationBar(this)) {
            findViewById(R.id.reader_pdf_bottomBarLayout).setPadding(
                    0,
                    0,
                    0,
                    FileUtils.getNavigationBarHeight(this)
            );
            bottomBar.getAlpha();
        }

        // Slides both bars back into place when the system UI appears and slides them out of view
        // when it hides, keeping them in step with fullscreen state.
        fullscreen.setVisibilityListener(new FullscreenHelper.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    AnimationHelper.resetPosition(topBar, AnimationHelper.DIRECTION_TOP, animationDuration);
                    AnimationHelper.resetPosition(bottomBar, AnimationHelper.DIRECTION_BOTTOM, animationDuration);
                } else {
                    AnimationHelper.animateSlide(topBar, AnimationHelper.DIRECTION_TOP, animationDuration, false);
                    AnimationHelper.animateSlide(bottomBar, AnimationHelper.DIRECTION_BOTTOM, animationDuration, false);
                }
            }
        });

        // Removing any pending hide first means repeated setup still gives one hide, 2000 ms after
        // the latest call.
        handler.removeCallbacks(hideBarsRunnable);
        handler.postDelayed(hideBarsRunnable, 2000);
    }

    /**
     * Deletes every file the app holds in its private files directory; it runs at start-up and
     * again in onDestroy.
     */
    private void clearCache() {
        for (String file : this.fileList())
            deleteFile(file);
    }

    /**
     * Toolbar
     */
    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.reader_pdf_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // bookItem must already be parsed from the extras, or this throws.
        toolbar.setTitle(bookItem.getTitle());
        toolbar.setSubtitle(bookItem.getAuthor());

        findViewById(R.id.reader_pdf_imageButton_toc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PdfTocDialog.newInstance(view).show(getSupportFragmentManager(), "");
            }
        });

        seekBar = findViewById(R.id.reader_pdf_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void onPageChanged(int pageNumber) {

    }

    @Override
    public void onBackPressed() {
        if (backConfirmed) {
            super.onBackPressed();
        } else {
            AnimationHelper.resetPosition(loadingLayout, AnimationHelper.DIRECTION_LEFT, animationDuration);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backConfirmed = true;
                    onBackPressed();
                }
            }, animationDuration * 2);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reader_pdf_activity);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userAccount = new Gson().fromJson(extras.getString(ReaderActivity.USER_EXTRA), Account.class);
            bookItem = new Gson().fromJson(extras.getString(ReaderActivity.BOOK_EXTRA), BooklistItem.class);

            // The cover is set up on the main thread before the background task, so it shows at
            // half alpha while files are cleared.
            loadCover(bookItem.getCoverFile());

            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... strings) {
                    try {
                        // clear leftover cache
                        clearCache();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return e.getMessage();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String errorStatus) {
                    // On error the toast shows the message and the screen closes without building
                    // the UI.
                    if (errorStatus != null) {
                        Toast.makeText(ReaderPdfActivity.this, errorStatus, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }

                    setupUi();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // With no extras there is no book to show, so the screen closes straight away.
            Toast.makeText(this, "Error 001: Bundle is empty", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the bar hide and the cover slide may still be queued
        handler.removeCallbacksAndMessages(null);
        clearCache();
    }

    /**
     * Google Analytics
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Custom dimensions 1, 2, 3 and 5 carry username, book id, app name and library id. This
        // assumes the extras were parsed in onCreate.
        Tracker mTracker = ((BaseApplication) getApplication()).getTracker();

        mTracker.setScreenName("PDF Reader");
        mTracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, userAccount.username)
                .setCustomDimension(2, bookItem.getBookId())
                .setCustomDimension(3, getString(R.string.app_name))
                .setCustomDimension(5, bookItem.getLibId())
                .build()
        );
    }

    public void showLoadingAnimation() {
        // Looked up lazily in case loadCover has not set it.
        if (loadingLayout == null) {
            loadingLayout = findViewById(R.id.reader_pdf_layout_loading);
        }

        // A translation of 0 means the layer still covers the screen, so the slide is queued only
        // once, 700 ms later.
        if (loadingLayout.getTranslationX() == 0f) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Raises the cover from the 0.5 alpha set in loadCover to full, hides the
                    // progress bar over 50 ms and slides the layer out to the left.
                    loadingCover.setAlpha(1f);
                    AnimationHelper.scaleOut(findViewById(R.id.reader_pdf_progressbar_loading), 50);
                    AnimationHelper.animateSlide(loadingLayout, AnimationHelper.DIRECTION_LEFT, animationDuration, true);
                }
            }, 700);
        }
    }

    /**
     * Methods
     */
    private void loadCover(File coverFile) {
        // Keeps the cover at half alpha until showLoadingAnimation brightens it. A null or missing
        // file leaves the layout's default image.
        loadingCover = findViewById(R.id.reader_pdf_imageview_loadingCover);
        loadingCover.setAlpha(0.5f);

        loadingLayout = findViewById(R.id.reader_pdf_layout_loading);

        if (coverFile != null) {
            if (coverFile.exists()) {
                try {
                    loadingCover.setImageURI(Uri.fromFile(coverFile));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runnables
     */
    private final Runnable hideBarsRunnable = new Runnable() {
        @Override
        public void run() {
            if (fullscreen != null)
                fullscreen.hide();
        }
    };
}
