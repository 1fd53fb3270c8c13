/*
 * Shows one chapter of a reflowable book in a ReaderWebView on a pager page, with a bookmark
 * toggle. onCreateView reads the chapter index from the arguments, applies the user's reader
 * colours, configures the WebView and loads the chapter. It installs PageCallbacks first so the
 * WebView's events update this fragment. Paging in the activity's ViewPager is enabled only once
 * the visible fragment's WebView reports it has finished. The visible fragment gives the activity
 * its pageTurnListener, so page turns go to this WebView. A bookmark is matched by chapter index
 * plus a stored progress fraction that the WebView maps to one of its screens.
 */
package app.reader.page;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AnimationHelper;
import com.bramelia.android.R;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.Bookmark;
import com.bramelia.android.reader.Models.ReaderSettings;
import com.bramelia.android.reader.Views.ReaderViewPager;
import com.bramelia.android.reader.Views.ReaderWebView;

import java.util.ArrayList;

public class ReflowReaderFragment extends Fragment {
    // Collects the text visible in the viewport and passes it to the bookmark callback
    private static final String GET_VISIBLE_TEXT = "var getVisibleText = function(){\n    var left=0;\n    var top=0;\n    var width=window.innerWidth;\n    var height=window.innerHeight;\n\n    if(document.caretRangeFromPoint){\n        var caretRangeStart = document.caretRangeFromPoint(left, top);\n        var caretRangeEnd = document.caretRangeFromPoint(left+width-1, top+height-1);\n    } else {\n        return null;\n    }\n\n    if(caretRangeStart == null || caretRangeEnd == null) return null;\n\n    var range = document.createRange();\n    range.setStart(caretRangeStart.startContainer, caretRangeStart.startOffset);\n    range.setEnd(caretRangeEnd.endContainer, caretRangeEnd.endOffset);\n\n    return range.toString();\n};window.JSInterface.bookmark(getVisibleText());";

    private View rootView;
    private View loadingView, bookmarkButton;
    ReaderWebView webView;
    ImageView bookmarkIcon;
    /**
     * Chapter index from the arguments. Bookmarks and highlights use it as their position, and
     * loadContent bounds-checks it.
     */
    int page;
    ReaderActivity activity;
    /**
     * Last fractions reported by PageCallbacks, both 0 until the first report. setUserVisibleHint
     * replays them to the activity.
     */
    float currentProgress = 0f, nextProgress = 0f;
    /**
     * Installed into the activity whenever this fragment becomes visible. Each method returns
     * whatever the WebView's page turn returns.
     */
    final ReaderActivity.PageTurnListener pageTurnListener = new ReaderActivity.PageTurnListener() {
        @Override
        public boolean onPreviousPage(boolean smooth) {
            return webView.goToPreviousPage(smooth);

        }

        @Override
        public boolean onNextPage(boolean smooth) {
            return webView.goToNextPage(smooth);
        }
    };

    public static ReflowReaderFragment newInstance(int page) {

        Bundle args = new Bundle();
        ReflowReaderFragment fragment = new ReflowReaderFragment();
        // The chapter index is kept in the arguments Bundle, so a fragment the framework recreates
        // reads it back in onCreateView.
        args.putInt("FRAGMENT_TAG_NUMBER", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a ReaderActivity, or this cast throws. It is set before initViews,
        // which reads its bookReader and user.
        activity = (ReaderActivity) getActivity();
        rootView = inflater.inflate(R.layout.reader_fragment_reflowable, container, false);
        page = getArguments().getInt("FRAGMENT_TAG_NUMBER");
        initViews(rootView);
        updateTouchLock();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            webView.reset();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        System.out.println("USER VISIBLE HINT ");
        super.setUserVisibleHint(isVisibleToUser);
        updateTouchLock();
        if (isVisibleToUser && activity != null && webView != null) {
            // Passes the activity's loadEnd flag on and clears it. Only the first fragment made
            // visible after the flag is set receives true.
            webView.setLoadEnd(activity.loadEnd);
            activity.loadEnd = false;
            webView.invalidate();
            activity.updateProgress(currentProgress, page, nextProgress);
            activity.pageTurnListener = pageTurnListener;
        }
    }

    /**
     * Only the visible fragment changes the pager. It turns paging on exactly when its WebView has
     * finished the page, and returns silently if the activity, pager or WebView is missing.
     */
    private void updateTouchLock() {
        if (getUserVisibleHint()) {
            ReaderActivity activity = (ReaderActivity) getActivity();
            if (activity == null) return;
            ReaderViewPager viewPager = activity.viewPager;
            if (viewPager == null) return;
            if (webView != null)
                viewPager.setPagingEnabled(webView.isPageFinished());
        }
    }


    /**
     * Init views with default settings
     *
     * @param view root view
     */
    private void initViews(View view) {
        System.out.println("Book is reflowable");
        webView = view.findViewById(R.id.reader_fragment_reflowable_webview);
        bookmarkIcon = view.findViewById(R.id.reader_fragment_reflowable_imageView_bookmark);
        bookmarkButton = view.findViewById(R.id.reader_fragment_reflowable_layout_bookmark);
        loadingView = view.findViewById(R.id.reader_fragment_reflowable_layout_loading);
        // Colours come from the reader settings stored for the current user, and the same settings
        // are passed to the WebView below.
        ReaderSettings rs = activity.bookReader.getReaderSettings(getActivity(), activity.user.username);
        view.setBackgroundColor(rs.getBackgroundColor(getContext()));
        loadingView.setBackgroundColor(rs.getBackgroundColor(getContext()));
        ((TextView) view.findViewById(R.id.ereader_progressbar_textView)).setTextColor(rs.getFontColor(getContext()));
        webView.configure(0, activity.getBookKey(), activity.user.sessionKey, rs, activity.bookReader.isRightToLeft());
        webView.setLockdown(activity.lockdown);
        webView.setWebViewClientManual(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                updateTouchLock();
                if (getUserVisibleHint()) {
                    // A nonzero pageFraction is a pending jump. The visible page applies it and
                    // clears it, so no other page repeats the jump. The loading overlay stays up
                    // for 1000 ms after the jump. With no pending jump, or on a hidden page, the
                    // overlay goes away at once.
                    if (activity.pageFraction != 0) {
                        webView.goToPage(activity.pageFraction);
                        activity.pageFraction = 0;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setVisibility(View.GONE);
                                activity.resetHideTimer();
                            }
                        }, 1000);

                    } else{
                        activity.resetHideTimer();
                        loadingView.setVisibility(View.GONE);
                    }
                } else loadingView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every URL load the page requests, so the WebView stays on
                // the loaded chapter.
                return true;
            }
        });
        loadContent();
        bindBookmarkButton();
    }

    /**
     * Sets on Click Listener to the bookmark button
     */
    private void bindBookmarkButton() {
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggle: if a bookmark matches the current screen, the first match is removed and
                // the icon is hidden. Otherwise a bookmark is added later, once the script below
                // reports the visible text.
                if (isBookmarked(page)) {
                    ArrayList<Bookmark> bookmarks = activity.bookReader.getBookmarks(activity, activity.user.username);
                    for (int i = 0; i < bookmarks.size(); i++) {
                        // A match needs the same chapter and a stored percent that maps to the
                        // WebView's current screen. Two bookmarks in one chapter on different
                        // screens are told apart this way.
                        if (bookmarks.get(i).pos == page && webView.getPageFromProgress(bookmarks.get(i).percent) == webView.getCurrentPage()) {
                            bookmarks.remove(i);
                            break;
                        }
                    }
                    activity.bookReader.saveBookmarks(activity, activity.user.username, bookmarks);
                    AnimationHelper.hideWithPushUp(activity, bookmarkIcon, 150);
                } else {
                    // The script takes the text between the caret positions at the viewport's
                    // top-left and bottom-right corners. It yields null when caretRangeFromPoint
                    // is missing or a corner hits no text.
                    webView.evaluateJs(GET_VISIBLE_TEXT);
                }
            }
        });
    }

    /**
     * Loads reflowable content to WebView
     */
    private void loadContent() {
        // Callbacks are installed before loading, so the first load and progress events already
        // reach this fragment.
        webView.setPagesInterface(new PageCallbacks(ReflowReaderFragment.this));
        try {
            // An index at or past the chapter count leaves a blank page, with the loading view,
            // WebView and bookmark button all hidden.
            if (page < activity.bookReader.getChapterCount())
                webView.loadChapter(activity.bookReader.getChapterFile(page), null, activity.delayMs);
            else {
                loadingView.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                bookmarkButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failed load shows the exception message as HTML in the WebView and hides the
            // bookmark button.
            webView.loadData("Error : " + e.getMessage(), "text/html", "utf-8");
            bookmarkButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates bookmark icon
     */
    final void refreshBookmarkIcon() {
        // Called on every progress and load event from PageCallbacks. INVISIBLE keeps the icon's
        // layout space, unlike GONE.
        if (isBookmarked(page)) {
            bookmarkIcon.setVisibility(View.VISIBLE);
        } else {
            bookmarkIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Check if page is bookmarked
     *
     * @param page pageNumber to check
     * @return true - bookmarked, false otherwise
     */
    public boolean isBookmarked(int page) {
        // Reads the stored list on every call and compares against the WebView's current screen,
        // so the result changes as the user pages.
        ArrayList<Bookmark> bookmarks = activity.bookReader.getBookmarks(activity, activity.user.username);
        for (int i = 0; i < bookmarks.size(); i++) {
            if (bookmarks.get(i).pos == page && webView.getPageFromProgress(bookmarks.get(i).percent) == webView.getCurrentPage()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Adds a bookmark on a background thread
     *
     * @param page     page to store
     * @param progress progress to store
     */
    public void addBookmark(final int page, final float progress, final String text, final View view) {
        // Saving happens on a new thread. A null text makes AddBookmarkTask store a fixed label
        // instead.
        new Thread(new AddBookmarkTask(this, text, page, progress, view)).start();

    }

    @JavascriptInterface
    public void onLinkClick(String url) {
    }

}
