/*
 * Hosts the book reader. It decodes the user and book passed as JSON intent extras and builds the
 * EpubBook on a background thread. Back on the main thread it sets up the system bars, toolbar,
 * seek bar and a ViewPager whose adapter yields one fragment per position plus a final end-of-book
 * item. Edge taps, seek bar drags, search results and table-of-contents picks all route through
 * goToPage or goToPageFraction, and each selected pager item is saved as the last visited page.
 * Pages report what they show through updateProgress, which moves the seek bar and logs reading
 * events to Firestore and Google Analytics, while in preview mode an HTTP subscription check picks
 * which end-of-preview dialog appears.
 */
package com.bramelia.android.reader.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.R;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.login.Models.Account;
import com.bramelia.android.reader.Models.Chapter;
import com.bramelia.android.reader.Models.EpubBook;
import com.bramelia.android.reader.Models.PagePosition;
import com.bramelia.android.reader.Models.SearchResult;
import com.bramelia.android.reader.Views.ReaderViewPager;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import app.util.AnimationHelper;
import app.util.FileUtils;
import app.util.FullscreenHelper;
import app.util.HttpPostTask;
import app.util.PreferenceUtils;

import app.reader.page.EndOfBookFragment;
import app.reader.page.FontDialogFragment;
import app.reader.page.ReaderPageFragment;
import app.reader.page.ReaderTocDialog;
import app.reader.page.ReflowReaderFragment;

import reader.adapters.SearchResultAdapter;

import transformers.PageTransformer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Reader activity
 */
public class ReaderActivity extends AppCompatActivity {

    /**
     * Intent extra keys: the book and user extras hold Gson JSON decoded in onCreate, and the
     * lockdown extra holds a boolean. PAGE_CHANGED_ACTION is the broadcast action sent at the end
     * of every updateProgress call.
     */
    public static String BOOK_EXTRA = "TAG_BOOK", USER_EXTRA = "TAG_USER", LOCKDOWN_EXTRA = "TAG_LOCKDOWN",
            PAGE_CHANGED_ACTION = "com.bramelia.android.reader.Activities.ReaderActivity.PAGECHANGEDBROADCAST";

    private final Gson gson = new Gson();
    public Account user;
    private BooklistItem book;

    /**
     * Stays null until the background load in onCreate finishes; isDoublePage treats null as
     * single-page so it can be called before then.
     */
    public EpubBook bookReader;
    private final boolean pendingFlag = false;
    /**
     * Set by the gesture listener when a tap was used for paging or for toggling the controls;
     * cleared at the start of every single tap.
     */
    public boolean tapHandled;
    public boolean lockdown = false;
    /**
     * Parsed from the stored subscription status string; Boolean.parseBoolean yields false for
     * anything but "true", including a missing value.
     */
    public boolean subscribed = false;
    public String searchQuery;
    /**
     * One intent instance is reused for every page-changed broadcast.
     */
    public Intent pageChangedIntent = new Intent(ReaderActivity.PAGE_CHANGED_ACTION);

    public ReaderViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    public FullscreenHelper systemUiHelper;
    public PageAdapter pagerAdapter;
    private GestureDetectorCompat gestureDetector;
    /**
     * Set by the visible reflowable page so that edge taps can turn within a chapter before the
     * pager moves; while it is null, reflowable edge taps do nothing.
     */
    public PageTurnListener pageTurnListener;
    SearchView searchView;
    private SeekBar seekBar;
    private TextView seekBarLabel;
    private ShowcaseView showcaseView;
    private final Handler handler = new Handler();
    /**
     * Hides the system bars and overlay controls; scheduleHideControls reposts it, so it runs one
     * second after the most recent request.
     */
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (systemUiHelper != null) {
                systemUiHelper.hide();
            }
        }
    };

    FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    private final Handler resetHandler = new Handler();
    /**
     * Clears delayMs once the delay set by refreshPagerDelayed has elapsed, so delayMs is non-zero
     * only during that window.
     */
    private final Runnable resetDelayRunnable = new Runnable() {
        @Override
        public void run() {
            delayMs = 0;
        }
    };

    private final Handler delayHandler = new Handler();
    /**
     * Duration in milliseconds of the top and bottom bar slide animations.
     */
    private final int animationDuration = 200;
    private final Runnable noopRunnable = new Runnable() {
        @Override
        public void run() {
            // Do nothing
        }
    };
    /**
     * True from a programmatic jump until the pager reports a selected page.
     */
    boolean pageChanging = false;
    /**
     * Time in milliseconds of the last subscription check started from the seek bar; used to limit
     * checks to one per 30 seconds unless the preview limit is reached.
     */
    private long lastPromptTime = 0;
    /**
     * Fraction within the target chapter. goToPage sets it (from the saved value when forced) and
     * goToPageFraction sets it before the pager moves.
     */
    public float pageFraction = 0;
    /** Set when a page turn steps back into the previous chapter, which then opens at its last screen. */
    public boolean loadEnd = false;

    /**
     * Runs on the main thread after EpubBook is built. The saved orientation setting locks the
     * screen to portrait or landscape, except on API level 26, where the orientation is left
     * unspecified; any other setting leaves the request unchanged.
     */
    private void initReader() {
        if (bookReader.getOrientationSetting(this) == Configuration.ORIENTATION_PORTRAIT) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else if (bookReader.getOrientationSetting(this) == Configuration.ORIENTATION_LANDSCAPE) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        // setupSeekBar must run before setupViewPager because it creates the pageChangeListener
        // that setupViewPager registers.
        setupSystemUi();
        gestureDetector = new GestureDetectorCompat(this, new GestureListener());
        setupToolbar();
        setupSeekBar();
        setupViewPager();
        // After 800 ms, forces a jump to the saved page so that the stored fraction is loaded into
        // pageFraction and the adapter rebuilds its fragments.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        goToPage(getCurrentPage(), true);
                    }
                },
                800);
    }

    /**
     * Configures the contents button, the seek bar and the pager listener. In preview mode with
     * either boolean resource flag set, the seek bar maximum is the preview limit taken from the
     * book data and the contents button is hidden, so the bar cannot be dragged past that limit.
     */
    private void setupSeekBar() {
        subscribed = Boolean.parseBoolean(PreferenceUtils.getStringFromFile(getApplicationContext(), "subscribedChecker"));
        final ImageButton tocButton = findViewById(R.id.reader_imageButton_toc);
        tocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReaderTocDialog.newInstance(view).show(getSupportFragmentManager(), "");
            }
        });

        seekBarLabel = findViewById(R.id.reader_textView_seekbar);
        seekBar = findViewById(R.id.reader_seekbar);

        // Check if book has fixed layout
        if (bookReader.isFixedLayout()) {
            // pageCount is the chapter count, matching the adapter, which builds one page fragment
            // per chapter position for fixed-layout books.
            final int pageCount = bookReader.getChapterCount();


            // Preview mode limits the seek bar to the preview pages
            if (getResources().getBoolean(R.bool.isBramelia) && book.isPreview()) {
                seekBar.setMax(Integer.parseInt(book.getPreviewData()));
                tocButton.setVisibility(View.GONE);


            } else if (getResources().getBoolean(R.bool.isBrameliaButElib) && book.isPreview()) {
                seekBar.setMax(Integer.parseInt(book.getPreviewData()));
                tocButton.setVisibility(View.GONE);

            } else {
                // The bar runs from 0 to pageCount inclusive; the extra top step is the
                // end-of-book item.
                seekBar.setMax(pageCount);
            }

            // Progress is set before the listener is attached, so no change callback fires here
            // and the first reading event is sent explicitly below. Example: page 4 in a
            // 30-chapter book gives the label "5 / 31".
            seekBar.setProgress(getCurrentPage());

            // Store new progress
            int page = seekBar.getProgress() + 1;

            // Set new depreciated progress
            seekBarLabel.setText(page + " / " + (seekBar.getMax() + 1));

            sendReadingEvent(user.username, bookReader.getBookId(), String.valueOf(page), String.valueOf(seekBar.getMax() + 1));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Set new depreciated progress
                    int page = progress + 1;
                    // SeekBar also calls this when setProgress changes the value from code, so
                    // pager swipes and updateProgress also trigger the label update, the reading
                    // event and the preview check.
                    int totalPages = seekBar.getMax() + 1;
                    seekBarLabel.setText(page + " / " + totalPages);
                    sendReadingEvent(user.username, bookReader.getBookId(), String.valueOf(page), String.valueOf(totalPages));

                    boolean isBramelia = getResources().getBoolean(R.bool.isBramelia);
                    boolean isBrameliaButElib = getResources().getBoolean(R.bool.isBrameliaButElib);
                    boolean isPreview = book.isPreview();

                    if ((isBramelia || isBrameliaButElib) && isPreview) {
                        long currentTime = System.currentTimeMillis();
                        // Checks at most once per 30 seconds, except that reaching the preview
                        // limit checks every time. Example: with a limit of 10, progress 10 checks
                        // at once even 5 s after the last check.
                        if (currentTime - lastPromptTime > 30000 || progress >= Integer.parseInt(book.getPreviewData())) {
                            lastPromptTime = currentTime;
                            checkSubscription(user, getApplicationContext(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    // Check if we're seeked to the end of the book
                    if (seekBar.getProgress() == bookReader.getChapterCount()) {
                        viewPager.setCurrentItem(seekBar.getProgress(), false);
                    } else {
                        goToPage(seekBar.getProgress() / (isDoublePage() ? 2 : 1), false);
                    }
                }
            });
        } else {
            // Reflowable books use the precomputed page positions, each naming a chapter index and
            // a fraction within that chapter.
            final int positionCount = bookReader.getPagePositions().size();

            if (getResources().getBoolean(R.bool.isBramelia) && book.isPreview()) {
                seekBar.setMax(Integer.parseInt(book.getPreviewData()));
                tocButton.setVisibility(View.GONE);

            } else if (getResources().getBoolean(R.bool.isBrameliaButElib) && book.isPreview()) {
                seekBar.setMax(Integer.parseInt(book.getPreviewData()));
                tocButton.setVisibility(View.GONE);

            } else {
                seekBar.setMax(positionCount);
            }

            //depreciated
            seekBar.setProgress(seekBar.getProgress());
            seekBarLabel.setText(seekBar.getProgress() + " / " + seekBar.getMax());

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Set new depreciated progress
                    seekBarLabel.setText(progress + " / " + seekBar.getMax());

                    boolean isBramelia = getResources().getBoolean(R.bool.isBramelia);
                    boolean isBrameliaButElib = getResources().getBoolean(R.bool.isBrameliaButElib);
                    boolean isPreview = book.isPreview();

                    if ((isBramelia || isBrameliaButElib) && isPreview) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastPromptTime > 30000 || progress >= Integer.parseInt(book.getPreviewData())) {
                            lastPromptTime = currentTime;
                            checkSubscription(user, getApplicationContext(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Check if we are seeked to end of book
                    if (seekBar.getProgress() == bookReader.getPagePositions().size()) {
                        viewPager.setCurrentItem(seekBar.getProgress(), true);
                    } else {
                        PagePosition position = (PagePosition) bookReader.getPagePositions().get(seekBar.getProgress());
                        goToPageFraction(position.chapterIndex, position.fraction);
                    }
                }
            });
        }

        // Shared by both layouts and registered on the pager in setupViewPager.
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int adapterPosition) {
                // Note that progress is effectively adapter position as each adapter page
                // represents a one page
                int position = adapterPosition * (isDoublePage() ? 2 : 1);
                // The adapter position is turned back into a page index by doubling it in
                // double-page mode, so item 3 gives page 6. Only fixed-layout books move the seek
                // bar here; reflowable ones move it in updateProgress.
                if (bookReader.isFixedLayout()) {
                    seekBar.setProgress(position);
                }
                // Update page progress store
                bookReader.setLastVisitedPage(ReaderActivity.this, user.username, position);

                // Ends the jump that goToPage or goToPageFraction started.
                pageChanging = false;

                // Push page view to stats
                sendPageChangeStats();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    /**
     * Builds the fullscreen helper with hidden navigation and status bars, and keeps the screen on
     * while reading.
     */
    private void setupSystemUi() {
        // Set up full screen mode
        systemUiHelper = new FullscreenHelper(this, this.getWindow().getDecorView(), View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        systemUiHelper.setKeepScreenOn();

        final View topBar = findViewById(R.id.reader_layout_topBar);
        final View bottomBar = findViewById(R.id.reader_layout_bottomBar);
        final View ebookTopBar = findViewById(R.id.reader_layout_topBarEbookPlus);

        // Pads the bottom control layout by the navigation bar height so that the controls sit
        // above the bar.
        if (FileUtils.hasNavigationBar(this)) {
            findViewById(R.id.reader_layout_bottomBarLayout).setPadding(0, 0, 0, FileUtils.getNavigationBarHeight(this));
            bottomBar.getAlpha();
        }

        // Listen to system UI visibility changes in order to show/hide the toolbar
        systemUiHelper.setVisibilityListener(new FullscreenHelper.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                // Showing slides the bars back into place. Hiding first empties and collapses the
                // search view, then slides the bars out.
                if (visible) {
                    AnimationHelper.resetPosition(topBar, AnimationHelper.DIRECTION_TOP, animationDuration);
                    AnimationHelper.resetPosition(bottomBar, AnimationHelper.DIRECTION_BOTTOM, animationDuration);
                    AnimationHelper.resetPosition(ebookTopBar, AnimationHelper.DIRECTION_BOTTOM, animationDuration);
                } else {
                    // Safely hide search view
                    if (searchView != null) {
                        searchView.setQuery("", false);
                        searchView.setIconified(true);
                    }
                    AnimationHelper.animateSlide(topBar, AnimationHelper.DIRECTION_TOP, animationDuration, false);
                    AnimationHelper.animateSlide(bottomBar, AnimationHelper.DIRECTION_BOTTOM, animationDuration, false);
                    AnimationHelper.animateSlide(ebookTopBar, AnimationHelper.DIRECTION_TOP, animationDuration, false);
                }
            }
        });
    }

    /**
     * Sets up back navigation, the title, the menu and search. The text settings item is hidden
     * for fixed-layout books, and search is hidden for reflowable ones.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.reader_toolbar);
        toolbar.inflateMenu(R.menu.reader_menu);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        toolbar.setTitle(bookReader.getBookTitle());
        toolbar.setSubtitle(bookReader.getBookAuthor());


        if (bookReader.isFixedLayout()) {
            toolbar.getMenu().findItem(R.id.reader_menu_textSettings).setVisible(false);
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Font settings open when the first resource flag is set, or when the second is
                // set and the book is not a preview; otherwise the click is reported as unhandled.
                if (item.getItemId() == R.id.reader_menu_textSettings) {
                    boolean isBramelia = getResources().getBoolean(R.bool.isBramelia);

                    if (isBramelia || (getResources().getBoolean(R.bool.isBrameliaButElib) && !book.isPreview())) {
                        FontDialogFragment.newInstance(findViewById(R.id.reader_menu_textSettings)).show(getSupportFragmentManager(), "");
                        return true;
                    }
                }
                return false;
            }
        });

        if (!bookReader.isFixedLayout()) {
            toolbar.getMenu().findItem(R.id.reader_menu_search).setVisible(false);
        }


        // The search action view is set up even when its menu item is hidden.
        searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.reader_menu_search));
        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);

        if (searchAutoComplete != null) {
            searchAutoComplete.setDropDownBackgroundResource(android.R.color.white);
        }


        // A chosen result stores its query, then jumps to the result's page converted to an
        // adapter position, at fraction 0 (the chapter start).
        SearchResultAdapter.setupSearch(this, searchView, new SearchResultAdapter.ResultListener() {
            @Override
            public void onResultSelected(SearchResult result) {
                searchQuery = result.query;
                goToPageFraction(toAdapterPosition(result.position), 0);
            }
        });
    }

    /**
     * The adapter count comes from the chapter count. Because getItemPosition returns
     * POSITION_NONE, each notifyDataSetChanged call recreates every fragment.
     */
    private void setupViewPager() {
        viewPager = findViewById(R.id.reader_viewpager);
        // Store pager adapter for notifying data set changes
        pagerAdapter = new PageAdapter(getSupportFragmentManager(), bookReader.getChapterCount(), bookReader.isFixedLayout(), false);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(pageChangeListener);
        // Set page transformer for animating swipe gesture
        PageTransformer transformer = new PageTransformer();
        // The transformer is installed but disabled; the true argument makes the pager draw its
        // pages in reverse order.
        transformer.setEnabled(false);
        transformer.setDepth(10);
        viewPager.setPageTransformer(true, transformer);
    }

    /**
     * Deletes every file in the app's private files directory, not only those of this book. It
     * runs after the EpubBook constructor returns and again in onDestroy.
     */
    private void clearCachedFiles() {
        // Remove all files in the app's private storage
        for (String file : fileList()) {
            deleteFile(file);
        }
    }

    /**
     * Shown when the subscription response cannot be handled. It cannot be cancelled, and its only
     * button returns to the first page.
     */
    private void showApiErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Oops. Problem with API");
        builder.setMessage("Please alert to our support team");
        builder.setNegativeButton("Maybe next time", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToPageFraction(0, 0);
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.setIcon(R.drawable.sad);
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the light theme, blocks screenshots through FLAG_SECURE and applies the app
        // language before the layout is inflated, so the content view gets all three.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Disable screenshots
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // Apply app language
        ((BaseApplication) getApplication()).applyLanguage(this);
        setContentView(R.layout.reader_activity);

        Bundle bundle = getIntent().getExtras();

        // Without extras the reader has no user or book, so it shows an error and closes.
        if (bundle != null) {
            final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            // Both extras are Gson JSON. The book must decode to a non-null item because its id is
            // read right after.
            user = gson.fromJson(bundle.getString(USER_EXTRA), Account.class);
            book = gson.fromJson(bundle.getString(BOOK_EXTRA), BooklistItem.class);

            crashlytics.setCustomKey("book_id", book.getBookId());
            lockdown = bundle.getBoolean(LOCKDOWN_EXTRA, false);

            // Process BOOK
            final Executor executor = Executors.newSingleThreadExecutor();
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            // EpubBook is built and the private files are cleared on a single background thread.
            // Only initReader is posted back to the main looper, because it works on views. Errors
            // in either stage are logged and rethrown as RuntimeException.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        bookReader = new EpubBook(getApplicationContext(), book, user);
                        // Clear cached files
                        clearCachedFiles();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    initReader();
                                } catch (Exception e) {
                                    Log.e("ReaderActivity", "Error in initializeBook", e);
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e("ReaderActivity", "Error in background work", e);
                        throw new RuntimeException(e);
                    }
                }
            });
        } else {
            // Inform users for technical support if bundle is error
            Toast.makeText(this, "Error 001: Bundle is empty", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the private files again when the activity is destroyed.
        clearCachedFiles();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the hideHomeButton resource flag is set, immersive mode is reapplied on every
        // resume.
        if (getResources().getBoolean(R.bool.hideHomeButton)) {
            FileUtils.setImmersiveMode(getWindow().getDecorView());
        }

        // Update GA screen name
        Tracker t = ((BaseApplication) getApplication()).getTracker();
        // The screen view carries custom dimensions 1, 2, 3 and 5: user name, book id, app name
        // and library id. sendPageChangeStats sends the same set.
        t.setScreenName("Reader");
        t.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, user.username)
                .setCustomDimension(2, book.getBookId())
                .setCustomDimension(3, getString(R.string.app_name))
                .setCustomDimension(5, book.getLibId())
                .build());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation or other configuration change, the showcase overlay is hidden and the
        // pager is rebuilt with an 800 ms delay window.
        if (showcaseView != null) {
            showcaseView.hide();
        }
        refreshPagerDelayed(800);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Once initReader has created the gesture detector, touches reach it first. When it
        // reports an event handled, normal dispatch to the views is skipped.
        return gestureDetector != null && gestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    /**
     * Schedules hiding control overlays
     */
    private void scheduleHideControls() {
        // Reschedule any hide controls delayed request
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 1000);
    }

    /**
     * Public entry point for restarting the one-second hide timer.
     */
    public void resetHideTimer() {
        scheduleHideControls();
    }

    public String getBookKey() {
        return bookReader.getBookKey(this, user);
    }

    /**
     * Interprets taps on the pager: edge strips turn pages, and a double tap in the centre toggles
     * the controls.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float maxWidth = viewPager.getWidth();
            float maxHeight = viewPager.getHeight();
            float sideTouch = getResources().getDimension(R.dimen.reader_sidetouch);
            float topTouch = getResources().getDimension(R.dimen.reader_toptouch);

            float touchX = e.getX();
            float touchY = e.getY();

            // The centre region leaves out a strip sideTouch wide on each side and topTouch high
            // at the top and bottom, so double taps near the edges don't toggle the controls.
            if (touchX > sideTouch && touchX < maxWidth - sideTouch
                    && touchY > topTouch && touchY < maxHeight - topTouch) {
                dismissOverlays();
                tapHandled = true;
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            tapHandled = false;

            // Books with remote settings skip tap paging entirely.
            if (bookReader.hasRemoteSettings()) {
                return super.onSingleTapUp(e);
            }

            float maxWidth = viewPager.getWidth();
            float maxHeight = viewPager.getHeight();
            float sideTouch = getResources().getDimension(R.dimen.reader_sidetouch);
            float topTouch = getResources().getDimension(R.dimen.reader_toptouch);

            float touchX = e.getX();
            float touchY = e.getY();

            // Example: with a width of 1080 px and sideTouch of 100 px, x below 100 turns back and
            // x above 980 turns forward, in both cases only between the top and bottom margins.
            // The event becomes a cancel, so when dispatchTouchEvent passes the same object on,
            // child views see a cancel instead of a release.
            if (touchX < sideTouch && touchY > topTouch && touchY < maxHeight - topTouch) {
                previousPage();
                tapHandled = true;
                e.setAction(MotionEvent.ACTION_CANCEL);
            } else if (touchX > maxWidth - sideTouch && touchY > topTouch
                    && touchY < maxHeight - topTouch) {
                nextPage();
                tapHandled = true;
                e.setAction(MotionEvent.ACTION_CANCEL);
            }
            return super.onSingleTapUp(e);
        }

        /**
         * In fixed layout this moves one adapter item unless it is already on the last item, which
         * is the end-of-book item. In reflowable layout the page's listener first tries to turn
         * within the chapter, and the pager moves only when it returns false. Exceptions go to
         * Crashlytics and are not rethrown.
         */
        void nextPage() {
            try {
                if (bookReader.isFixedLayout()) {
                    if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    }
                } else {
                    if (pageTurnListener != null) {
                        if (!pageTurnListener.onNextPage(true)) {
                            if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        /**
         * Mirror of nextPage; when the reflowable listener cannot turn back, loadEnd is set before
         * the pager steps to the previous item.
         */
        void previousPage() {
            try {
                if (bookReader.isFixedLayout()) {
                    if (viewPager.getCurrentItem() > 0) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                    }
                } else {
                    if (pageTurnListener != null) {
                        if (!pageTurnListener.onPreviousPage(true)) {
                            if (viewPager.getCurrentItem() > 0) {
                                loadEnd = true;
                                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        /**
         * Toggles the system bars and hides any showcase overlay.
         */
        void dismissOverlays() {
            if (systemUiHelper != null) {
                systemUiHelper.toggle();
            }
            if (showcaseView != null) {
                showcaseView.hide();
            }
        }
    }

    /**
     * Maps the saved page index to an adapter position. In double-page mode two pages share one
     * item, so saved page 7 gives item 3.
     */
    public int getCurrentPage() {
        // Note that progress is effectively adapter position as each adapter page
        // represents a one page
        int position = bookReader.getLastVisitedPage(this, user.username);
        return isDoublePage() ? (int) Math.floor(position / 2f) : position;
    }

    public boolean isDoublePage() {
        return bookReader != null && bookReader.isDoublePage();
    }

    /**
     * Rebuilds the pager immediately, with a zero delay window.
     */
    public void resetPageLayout() {
        refreshPagerDelayed(0);
    }

    /**
     * Refresh pager to fix UI orientation changes
     */
    public void refreshPagerDelayed(int delayMs) {
        // Acts only once the pager and its adapter exist. delayMs holds the given value until
        // resetDelayRunnable clears it, and rescheduling cancels any pending clear. The current
        // page is read before the adapter rebuilds, then restored with a forced jump so that the
        // saved fraction is applied again.
        if (viewPager != null && viewPager.getAdapter() != null) {
            this.delayMs = delayMs;
            resetHandler.removeCallbacks(resetDelayRunnable);
            resetHandler.postDelayed(resetDelayRunnable, this.delayMs);

            int position = getCurrentPage();
            viewPager.getAdapter().notifyDataSetChanged();
            goToPage(position, true);
        }
    }

    /**
     * Public delay window in milliseconds; refreshPagerDelayed sets it, and it returns to 0 when
     * the window expires.
     */
    public int delayMs = 0;

    /**
     * current and next are fractions of the given chapter. The method saves current as the
     * in-chapter position, moves the seek bar to the matching book-wide page and labels the range
     * between the two fractions.
     */
    public void updateProgress(float current, int chapterIndex, float next) {
        System.out.println("Update seek bar | Current : " + current + " , chapter : " + chapterIndex + " , Next : " + next);

        // Note that progress is effectively adapter position as each adapter page
        // represents a one page
        int accChapter;
        // accChapter is the book-wide index of the chapter's first page. If the lookup throws, the
        // page position count is used instead, which points past the last page.
        try {
            accChapter = bookReader.getFirstPageOfChapter(chapterIndex);
        } catch (Exception e) {
            accChapter = bookReader.getPagePositions().size();
            e.printStackTrace();
        }
        bookReader.setLastVisitedPageInChapter(this, user.username, current);

        System.out.println("accChapter : " + accChapter + ", total chapter pages : " + bookReader.getChapterPageCount(chapterIndex));

        int start;
        int end;

        // Left to right, start = floor(current × count) + accChapter and end = accChapter +
        // floor(next × count) − 1. Example with 20 chapter pages, accChapter 40, current 0.25 and
        // next 0.5: start is 45, end is 49 and the label is "46~50 / total". Right to left counts
        // from the chapter end, so current 0.25 gives start 40 + 15 = 55.
        if (bookReader.isRightToLeft()) {
            start = ((int) Math.floor(bookReader.getChapterPageCount(chapterIndex) - current * bookReader.getChapterPageCount(chapterIndex))) + accChapter;
            end = accChapter + ((int) Math.floor(bookReader.getChapterPageCount(chapterIndex) - next * bookReader.getChapterPageCount(chapterIndex) - 1));
        } else {
            start = ((int) Math.floor(current * bookReader.getChapterPageCount(chapterIndex))) + accChapter;
            end = accChapter + ((int) Math.floor(next * bookReader.getChapterPageCount(chapterIndex))) - 1;
        }
        seekBar.setProgress(start);
        // The range suffix appears only when end is greater than start; the displayed numbers are
        // one-based.
        seekBarLabel.setText((start + 1) + (end > start ? "~" + (end + 1) : "") + " / " + (seekBar.getMax() + 1));

        String totalPages = String.valueOf((seekBar.getMax() + 1));

        // Sends one reading event per page in the range, using one-based numbers; the example
        // above sends pages 46 through 50.
        while (start <= end) {
            sendReadingEvent(user.username, bookReader.getBookId(), String.valueOf(++start), totalPages);
        }
        // Then logs one analytics page change and broadcasts PAGE_CHANGED_ACTION.
        sendPageChangeStats();
        sendBroadcast(pageChangedIntent);
    }

    /**
     * Builds a signed store login link and offers it in a dialog that cannot be cancelled. The
     * timestamp is the current Unix time in seconds plus 1000, and the signature is FileUtils.md5
     * of that timestamp followed by the session key.
     */
    public void showSubscribePrompt() {


        String unixTimestamp = String.valueOf((System.currentTimeMillis() / 1000L) + 1000);

        String accessToken = user.accessToken;


        String signature = FileUtils.md5(unixTimestamp + user.sessionKey);

        String property = getResources().getString(R.string.store_link);

        // The link is the store_link resource followed by path segments for the access token, the
        // timestamp and the signature.
        final String link = property + "loginapi/mobile/" + accessToken + "/" + unixTimestamp + "/"
                + signature + "/hebat/page";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Oops. You've reached the end of the preview");
        builder.setMessage("Access this e-book and more titles in our subscription packages");
        // Accepting opens the link in ReaderPopupWebActivity; declining returns to the first page.
        builder.setPositiveButton("Yes, sign me up!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ReaderActivity.this, ReaderPopupWebActivity.class).putExtra("TAG_LINK", link);
                ReaderActivity.this.startActivity(intent);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Maybe next time", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToPageFraction(0, 0);
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.setIcon(R.drawable.sad);
        builder.show();
    }

    /**
     * Adds one Firestore document per call, holding page numbers as strings, a client timestamp
     * and the server-timestamp sentinel that Firestore replaces with the server time on write.
     * Success and failure are only logged; nothing retries.
     */
    private void sendReadingEvent(String userId, String bookId, String pageNo, String totalPages) {
        Log.d("ReaderActivity", "sendReadingDataToFirebase: " + getString(R.string.app_name) + " " + userId + " " + bookId + " " + pageNo + " " + totalPages);
        Map<String, Object> event = new HashMap<>();
        event.put("app", getString(R.string.app_name));
        event.put("os", "Android");
        event.put("user_id", userId);
        event.put("book_id", bookId);
        event.put("page_no", pageNo);
        event.put("total_pages", totalPages);

        event.put("event_timestamp", new Timestamp(new Date()));
        event.put("server_timestamp", FieldValue.serverTimestamp());

        // Add a new document with a generated ID
        firestore.collection("event_page-read")
                .add(event)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        Log.d("ReaderActivity", "DocumentSnapshot written with ID: " + documentReference.getId());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("ReaderActivity", "Error adding document", e);
                    }
                });
    }

    /**
     * Sends page change event to GA
     */
    public void sendPageChangeStats() {

        // Get tracker.
        Tracker t = ((BaseApplication) getApplication()).getTracker();

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Reader Statistics")
                .setAction("Page Changed")
                .setLabel(book.getBookId())
                .setCustomDimension(1, user.username)
                .setCustomDimension(2, book.getBookId())
                .setCustomDimension(3, getString(R.string.app_name))
                .setCustomDimension(5, book.getLibId())
                .build());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shown to a preview reader whose subscription status is anything but "false". It cannot be
     * cancelled, so the user must pick one of its two buttons.
     */
    private void showPocketPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Oops. You've reached the end of the preview");
        builder.setMessage("Access this e-book and more titles in our subscription packages");
        builder.setPositiveButton("Add To Pocket!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Add the book to the user's pocket
                addToPocket(book, ReaderActivity.this, user.accessToken);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Maybe next time", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User declined, navigate to page 0
                goToPageFraction(0, 0);
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        builder.setIcon(R.drawable.sad);
        builder.show();
    }

    /**
     * Posts the book id and login key as a form-encoded query on the shared AsyncTask thread pool.
     * A response with status and message fields shows the message in a dialog whose OK button
     * leaves the reader through BackPressClickListener; a malformed response shows a toast with
     * the error.
     */
    public String addToPocket(BooklistItem item, ReaderActivity activity, String loginKey) {
        AtomicReference<String> result = new AtomicReference<>("");
        String encodedQuery = new Uri.Builder()
                .appendQueryParameter("api_signature", "YOUR_API_SIGNATURE")
                .appendQueryParameter("login_key", loginKey)
                .appendQueryParameter("book_id", item.getBookId())
                .build()
                .getEncodedQuery();
        HttpPostTask.ResponseCallback listener = (response, extra) -> {
            try {
                JSONObject json = new JSONObject(response);
                // The value is unused, but a response without status fails into the catch block.
                json.getString("status");
                String message = json.getString("message");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Successfull");
                builder.setMessage(message);
                builder.setPositiveButton("OK", new BackPressClickListener(this));
                builder.setCancelable(false);
                builder.show();
                result.set(message);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        };
        new HttpPostTask(encodedQuery, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{"https://apiv2.reader.example/legacy/book/add_pocket"});
        // The request runs asynchronously, so this is usually still empty
        return result.get();
    }

    /**
     * Skips the jump when already on that page unless forced; a forced jump reloads the saved
     * fraction. pageChanging stays set until onPageSelected clears it, and clearing the
     * placeholder flag before notifying makes the rebuilt fragments real pages.
     */
    public void goToPage(int page, boolean force) {
        if (page == getCurrentPage() && !force) {
            return;
        }
        if (force) {
            pageFraction = bookReader.getLastVisitedFraction(this, user.username);
        }
        pageChanging = true;
        viewPager.setCurrentItem(page, true);
        if (pagerAdapter != null) {
            pagerAdapter.clearPlaceholder();
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike goToPage, this always moves the pager and takes the fraction from the caller.
     */
    public void goToPageFraction(int page, float fraction) {
        try {
            int currentItem = viewPager.getCurrentItem();
            // Only neighbouring pages need a refresh of the adapter
            boolean isAdjacent = page == currentItem || page == currentItem - 1 || page == currentItem + 1;
            pageFraction = fraction;
            pageChanging = true;
            viewPager.setCurrentItem(page, true);
            // The pager already holds the items next to the current one (its default keeps one on
            // each side), so only those need a rebuild to pick up the new fraction; more distant
            // targets are created when the pager reaches them.
            if (viewPager.getAdapter() != null && isAdjacent) {
                viewPager.getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Resolves the chapter's file name to its index and converts that to an adapter position. The
     * adapter is rebuilt even when goToPage returned early because that chapter was already
     * showing.
     */
    public void onChapterSelected(Chapter chapter) {
        try {
            goToPage(toAdapterPosition(bookReader.findChapterIndex(chapter.file.getName())), false);
            viewPager.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Halves a page index in double-page mode, so page 5 gives item 2; in single-page mode the
     * index is returned unchanged.
     */
    public int toAdapterPosition(int page) {
        return isDoublePage() ? (int) Math.floor(page / 2f) : page;
    }

    /**
     * Posts the user id and login key to the subscription service. The returned status string is
     * saved under subscribedChecker, which setupSeekBar reads on the next load. A dialog appears
     * only when progress has reached the preview limit: status "false" leads to the subscribe
     * prompt and any other status to the pocket prompt. Any parse failure shows the API error
     * dialog.
     */
    public void checkSubscription(Account account, Context context, int progress) {
        String encodedQuery = new Uri.Builder()
                .appendQueryParameter("api_signature", "YOUR_API_SIGNATURE")
                .appendQueryParameter("user_id", account.username)
                .appendQueryParameter("login_key", account.accessToken)
                .build()
                .getEncodedQuery();
        HttpPostTask.ResponseCallback listener = (response, extra) -> {
            try {
                String status = new JSONObject(response).getString("status");
                Log.d("ReaderActivityyy", "status: " + status);
                PreferenceUtils.saveStringToFile(context, status, "subscribedChecker");
                if (progress >= Integer.parseInt(book.getPreviewData())) {
                    if (status.equals("false")) {
                        showSubscribePrompt();
                    } else {
                        showPocketPrompt();
                    }
                }
            } catch (Exception e) {
                showApiErrorDialog();
            }
        };
        new HttpPostTask(encodedQuery, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{"https://apiv2.reader.example/legacy/subscription_status"});
    }


    /**
     * Interface for page turning operations. Allows overriding of gesture left/right paging
     */
    public interface PageTurnListener {
        /**
         * Returns true when the page handled the turn itself; false lets the activity move the
         * pager to the previous item. gesture is true for tap-driven turns.
         */
        boolean onPreviousPage(boolean gesture);

        /**
         * Same contract for forward turns: false lets the activity advance the pager.
         */
        boolean onNextPage(boolean gesture);
    }


    /**
     * Supplies one fragment per adapter position plus a trailing end-of-book fragment.
     * setupViewPager builds it with placeholder false; while the flag is true, every position
     * yields an empty Fragment.
     */
    public class PageAdapter extends FragmentStatePagerAdapter {

        private final int pageCount;
        private final boolean fixedLayout;
        private boolean placeholder;

        PageAdapter(FragmentManager fm, int pageCount, boolean fixedLayout, boolean placeholder) {
            super(fm);
            this.pageCount = pageCount;
            this.placeholder = placeholder; // Flag for I'm just a placeholder fragment
            this.fixedLayout = fixedLayout; // Not used for reflowable books since they don't support dual page
        }

        void clearPlaceholder() {
            placeholder = false;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes every notifyDataSetChanged call destroy and recreate all pager
            // fragments, which is how jumps and refreshes reload content.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            // +1 for end of book last page
            int pages = pageCount;
            // Double-page fixed layouts pair pages and round up: 9 pages give 5 items, plus 1 for
            // the end-of-book item, so 6.
            if (fixedLayout && isDoublePage()) {
                pages = (int) Math.ceil(pageCount / 2f);
            }
            return pages + 1;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            if (placeholder) {
                return new Fragment(); // Just a dummy place holder fragment
            } else if (position == getCount() - 1) {
                return new EndOfBookFragment();
            }
            // Every other position gets a fixed-layout or reflowable page fragment for that
            // position.
            return fixedLayout ? ReaderPageFragment.newInstance(position)
                    : ReflowReaderFragment.newInstance(position);
        }
    }

}
