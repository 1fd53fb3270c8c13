/*
 * Shows a book's PDF in one of two ways, chosen in onCreate by whether the book yields a key.
 * Without a key, one PDFView loads the book file, and PDFView's page callback drives its own page
 * SeekBar. With a key, the layout is swapped and a background task reads the "toc" array of
 * metadata.json into a list of page files. It then clears the app's private files and builds a
 * PdfPagerAdapter, and setupPager wires the ViewPager, bars and SeekBar on the main thread. Both
 * modes auto-hide their bars through the shared hideBarsRunnable, and private files are deleted
 * again in onDestroy.
 */
package com.bramelia.android.reader.Activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.login.Models.Account;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import app.util.AnimationHelper;
import app.util.FileUtils;
import app.util.FullscreenHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reader.adapters.PdfPagerAdapter;

public class ReadingPdfActivity extends AppCompatActivity implements OnPageChangeListener
{
    /**
     * Assigned only inside the encrypted-book background task, so it stays null when the plain PDF
     * path is taken.
     */
    private ViewPager pager;
    public Account account;
    public Integer initialIndex = 0;
    /**
     * Number of table-of-contents files, set in setupPagerPageControls and shown as the total in
     * the pager label; onPageChanged has a parameter of the same name that hides this field there.
     */
    public Integer pageCount = 0;
    private String encryptionKey;
    File pdfFile;
    private PdfPagerAdapter pageAdapter;
    /**
     * Raw list of File objects in table-of-contents order; an index in it is the same as a
     * ViewPager position and a pager SeekBar progress value.
     */
    private final ArrayList tocFiles = new ArrayList();
    private BooklistItem bookItem;
    private AsyncTask loadTask;

    public FullscreenHelper oldBarHelper;
    public FullscreenHelper newBarHelper;
    private SeekBar pageSeekBar;
    private TextView pageLabel;
    private SeekBar pagerSeekBar;
    private TextView pagerPageLabel;
    /**
     * Each mode posts the shared hide runnable on its own handler, so removeCallbacks on one
     * handler does not cancel a hide pending on the other.
     */
    private final Handler oldHideHandler = new Handler();
    private final Handler newHideHandler = new Handler();
    /**
     * Passed as the duration to every slide and reset animation of both bar sets.
     */
    private final int animDuration = 200;
    public PDFView pdfView;

    /**
     * Hides whichever bar helpers exist; the null checks matter because each mode creates only one
     * of the two helpers.
     */
    private final Runnable hideBarsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(oldBarHelper != null) { oldBarHelper.hide(); }
            if(newBarHelper != null) { newBarHelper.hide(); }
        }
    };

    /**
     * Sets up the top and bottom bars of the encrypted layout: the back arrow acts like the back
     * button, and the title and subtitle come from the book. The visibility listener slides both
     * bars out when the helper hides and back in when it shows.
     */
    private void initOldBars()
    {
        // Define top bar
        Toolbar toolbar = findViewById(R.id.reader_pdf_activity_enc_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setTitle(bookItem.getTitle());
        toolbar.setSubtitle(bookItem.getAuthor());

        // Define and show bottom bar & SeekBar page control layout
        oldBarHelper = new FullscreenHelper(this, getWindow().getDecorView(), View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        oldBarHelper.setKeepScreenOn();
        View topBar = findViewById(R.id.reader_pdf_activity_enc_topBar);
        View bottomBar = findViewById(R.id.reader_pdf_activity_enc_bottomBar);

        // Keep the bottom bar above the navigation bar
        if(FileUtils.hasNavigationBar(this)) {
            // Pads the bottom bar layout by the navigation bar height, so its controls are not
            // drawn under the system navigation bar.
            findViewById(R.id.reader_pdf__bottomBarLayout).setPadding(0, 0, 0, FileUtils.getNavigationBarHeight(this));
            bottomBar.getAlpha();
        }

        oldBarHelper.setVisibilityListener(new FullscreenHelper.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean isShowing) {
                if (isShowing) {
                    AnimationHelper.resetPosition(topBar, AnimationHelper.DIRECTION_TOP, animDuration);
                    AnimationHelper.resetPosition(bottomBar, AnimationHelper.DIRECTION_BOTTOM, animDuration);
                } else {
                    AnimationHelper.animateSlide(topBar, AnimationHelper.DIRECTION_TOP, animDuration, false);
                    AnimationHelper.animateSlide(bottomBar, AnimationHelper.DIRECTION_BOTTOM, animDuration, false);
                }
            }
        });

        // Removing first means repeated calls leave exactly one hide pending, 2000 ms after the
        // latest call.
        oldHideHandler.removeCallbacks(hideBarsRunnable);
        oldHideHandler.postDelayed(hideBarsRunnable, 2000);
    }

    /**
     * Same bar setup as initOldBars, but for the unencrypted layout's views and its own helper and
     * handler.
     */
    private void initNewBars()
    {
        // Define top bar
        Toolbar toolbar = findViewById(R.id.reader_pdf_activity_new_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setTitle(bookItem.getTitle());
        toolbar.setSubtitle(bookItem.getAuthor());

        // Define and show bottom bar & SeekBar page control layout
        newBarHelper = new FullscreenHelper(this, getWindow().getDecorView(), View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        newBarHelper.setKeepScreenOn();
        View topBar = findViewById(R.id.reader_pdf_activity_new_topBar);
        View bottomBar = findViewById(R.id.reader_pdf_new_bottomBar);

        // Keep the bottom bar above the navigation bar
        if(FileUtils.hasNavigationBar(this)) {
            findViewById(R.id.reader_pdf_new_bottomBarLayout).setPadding(0, 0, 0, FileUtils.getNavigationBarHeight(this));
            bottomBar.getAlpha();
        }

        newBarHelper.setVisibilityListener(new FullscreenHelper.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean isShowing) {
                if (isShowing) {
                    AnimationHelper.resetPosition(topBar, AnimationHelper.DIRECTION_TOP, animDuration);
                    AnimationHelper.resetPosition(bottomBar, AnimationHelper.DIRECTION_BOTTOM, animDuration);
                } else {
                    AnimationHelper.animateSlide(topBar, AnimationHelper.DIRECTION_TOP, animDuration, false);
                    AnimationHelper.animateSlide(bottomBar, AnimationHelper.DIRECTION_BOTTOM, animDuration, false);
                }
            }
        });

        newHideHandler.removeCallbacks(hideBarsRunnable);
        newHideHandler.postDelayed(hideBarsRunnable, 2000);
    }

    /**
     * The label starts at "1 / N" and follows the thumb while dragging, showing progress + 1. For
     * example, progress 4 of 10 pages reads "5 / 10". The pager only moves when the drag ends.
     */
    private void setupSeekBar()
    {
        pagerPageLabel.setText("1 / " + pageCount);

        pagerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastProgress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastProgress = progress;
                System.out.println("PROGRESS of SEEKBAR TEST"+progress);
                pagerPageLabel.setText((progress + 1) + " / " + pageCount);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Passing false jumps straight to the page without a smooth scroll through the
                // pages in between.
                pager.setCurrentItem(pagerSeekBar.getProgress(),false);
                pageAdapter.getFragment(pager.getCurrentItem());
                pagerPageLabel.setText((lastProgress + 1) + " / " + pageCount);
            }
        });
    }

    /**
     * Must run after the task has filled tocFiles and set pager, since it reads both.
     */
    private void setupPagerPageControls() {
        pageCount = tocFiles.size();
        pagerSeekBar = findViewById(R.id.reader_pdfseekbar2);
        pagerPageLabel = findViewById(R.id.reader_pdftextView_seekbar2);

        // The SeekBar range 0..pageCount-1 matches pager positions; for example, 12 toc files give
        // max 11.
        pagerSeekBar.setMax(pageCount - 1);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the SeekBar in step while the pager is swiped; the check skips setProgress
                // when the value already matches.
                if (position != pagerSeekBar.getProgress()) {
                    pagerSeekBar.setProgress(position);
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Deletes every file listed in the app's private files directory, not just files made by this
     * screen.
     */
    private void deleteCachedFiles() {
        for (String myFile : this.fileList()) {
            this.deleteFile(myFile);
        }
    }

    /**
     * The order matters: the adapter is attached first, setupPagerPageControls looks up the
     * SeekBar and label, and setupSeekBar then attaches listeners to those views.
     */
    public void setupPager()
    {
        pager.setAdapter(pageAdapter);
        initOldBars();
        setupPagerPageControls();
        setupSeekBar();
    }

    /**
     * Toggles the encrypted layout's bars; oldBarHelper is null until initOldBars has run.
     */
    public void showOldBars()
    {
        oldBarHelper.toggle();
    }

    /**
     * Called from the PDFView click listener to show or hide the unencrypted layout's bars.
     */
    public void showNewBars() {
        newBarHelper.toggle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_pdf_activity_new);
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            account = new Gson().fromJson(extras.getString(ReaderActivity.USER_EXTRA), Account.class);
            bookItem = new Gson().fromJson(extras.getString(ReaderActivity.BOOK_EXTRA), BooklistItem.class);
            // A null key is taken to mean the book file is a plain PDF.
            encryptionKey = bookItem.readBookKey(this, account);

            //This will be run if the pdf file is not encrypted
            if(encryptionKey == null)
            {
                pdfView = findViewById(R.id.pdfView1);
                initNewBars();
                loadPdf(bookItem.getBookFile().getAbsoluteFile());

            }
            //If the book is Encrypted
            if(encryptionKey != null)
            {
                // Replacing the layout makes the later findViewById calls, in the task and in
                // setupPager, find the encrypted layout's views.
                setContentView(R.layout.reader_pdf_activity_encrypt);
                // doInBackground returns null on success or the message of an exception caught by
                // the outer try. That exception is also recorded to Crashlytics. onPostExecute
                // reads a non-null result as an error.
                loadTask = new AsyncTask<String, Void, String>()
                    {
                        @Override
                        protected String doInBackground(String[] strings)
                        {
                            try
                            {
                                // In this mode the book file is a directory, and metadata.json
                                // sits inside it.
                                File metadata = new File(bookItem.getBookFile().getAbsoluteFile(), "metadata.json");
                                String metadataText = FileUtils.readText(metadata);

                                JSONArray toc = null;
                                try
                                {
                                    JSONObject jsonObject = new JSONObject(metadataText);
                                    toc = jsonObject.getJSONArray("toc");
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }

                                for (int i = 0; i < toc.length(); i++)
                                {
                                    try
                                    {
                                        // Each toc entry is a path relative to the book directory;
                                        // a malformed entry is printed and skipped, so later
                                        // entries shift down one position.
                                        tocFiles.add(new File(bookItem.getBookFile().getAbsoluteFile(), toc.getString(i)));
                                    } catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                // Clears the private files directory before the adapter is
                                // created.
                                deleteCachedFiles();
                                pager = ReadingPdfActivity.this.findViewById(R.id.pager);
                                pageAdapter = new PdfPagerAdapter(getSupportFragmentManager(), tocFiles, ReadingPdfActivity.this, encryptionKey, account);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);

                                e.printStackTrace();
                                return e.getMessage();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String error)
                        {
                            // Runs on the main thread: an error shows a long toast and closes the
                            // screen; otherwise the pager is built.
                            if(error != null)
                            {
                                Toast.makeText(ReadingPdfActivity.this, error, Toast.LENGTH_LONG).show();
                                ReadingPdfActivity.this.finish();
                            }
                            else
                            {
                                setupPager();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else
        {
            // With no extras there is no book or account to read, so the screen closes straight
            // away.
            Toast.makeText(this, "Error 001: Bundle is empty",Toast.LENGTH_SHORT ).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes the private files again when the screen is destroyed.
        deleteCachedFiles();
    }

    /**
     * PDFView calls this on each page change with a zero-based page index. Each call looks up the
     * views again, resets the range, updates the label and attaches a fresh listener. For example,
     * page 2 of 8 sets max 7 and shows "3 / 8".
     */
    @Override
    public void onPageChanged(int currentPage, int pageCount) {
        pageSeekBar= findViewById(R.id.reader_pdfseekbar);
        pageLabel = findViewById(R.id.reader_pdftextView_seekbar);

        pageSeekBar.setMax(pageCount - 1);
        pageLabel.setText((currentPage + 1) + " / " + pageCount);
        if (currentPage != pageSeekBar.getProgress()) {
            pageSeekBar.setProgress(currentPage);
        }

        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastProgress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastProgress = progress;
                pageLabel.setText((progress + 1) + " / " + pageCount);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Jumps to the last progress seen during the drag; the view then reports the
                // change back through onPageChanged.
                pdfView.jumpTo(lastProgress);
                pageLabel.setText((lastProgress + 1) + " / " + pageCount);
            }
        });
    }

    /**
     * Tapping the view toggles the bars. Loading starts at page 0, with horizontal swipes, one
     * page per fling snapped into place, and annotations rendered. Pages are 10 apart and fitted
     * by FitPolicy.BOTH. The progress bar is hidden once loading completes.
     */
    public void loadPdf(File file) {
        pdfFile = file;
        pdfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewBars();
            }
        });

        pdfView.fromFile(file)
                .defaultPage(0)
                .onPageChange(this)
                .swipeHorizontal(true)
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                        findViewById(R.id.reader_pdf_new_progressbar).setVisibility(View.GONE);
                    }
                })
                .pageSnap(true)
                .pageFling(true)
                .enableAnnotationRendering(true)
                .spacing(10)
                .pageFitPolicy(FitPolicy.BOTH)
                .load();
    }
}
