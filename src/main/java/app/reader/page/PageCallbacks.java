/*
 * Turns one fragment's WebView page events into fragment state, activity updates and stored user
 * data. Progress events copy the current and next visible fractions into the fragment, so
 * setUserVisibleHint can replay them later. Each highlight event loads the user's full highlight
 * list, edits it and saves the whole list back. Link clicks are debounced through a Handler: each
 * click cancels the pending tasks and schedules OpenLinkTask 300 ms later, and that task reads
 * lastLink.
 */
package app.reader.page;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.bramelia.android.reader.Activities.ReaderImageActivity;
import com.bramelia.android.reader.Models.Highlight;
import com.bramelia.android.reader.Views.ReaderWebView;

import java.util.ArrayList;

/**
 * Resolves any callbacks triggered from webView
 */
class PageCallbacks implements ReaderWebView.PageCallback {
    private final Runnable openLinkTask;
    final ReflowReaderFragment fragment;
    private final Handler handler;
    private final Runnable clearLinkTask;
    /**
     * lastLink is written by onLinkClicked and read by OpenLinkTask; imageLink is set by
     * onImageClick and cleared by ClearLinkTask.
     */
    String lastLink, imageLink;

    PageCallbacks(ReflowReaderFragment reflowReaderFragment) {
        this.fragment = reflowReaderFragment;
        openLinkTask = new OpenLinkTask(this);
        // The no-argument Handler binds to the looper of the thread that builds it. That is the
        // main thread here, since loadContent runs during onCreateView.
        handler = new Handler();
        clearLinkTask = new ClearLinkTask(this);
    }


    @Override
    public void onPageProgress(float currentVisiblePage, float nextVisiblePage) {
        System.out.println("On page swiped| current : " + currentVisiblePage + " , Page : " + fragment.page + " ,  Next : " + nextVisiblePage);
        fragment.currentProgress = currentVisiblePage;
        fragment.nextProgress = nextVisiblePage;
        // The activity is updated even when this page is not the visible one.
        fragment.activity.updateProgress(currentVisiblePage, fragment.page, nextVisiblePage);
        // Only the visible page closes an open text-selection action mode when it is swiped.
        if (fragment.getUserVisibleHint()) {
            fragment.webView.finishActionMode();
        }
        fragment.refreshBookmarkIcon();
    }

    @Override
    public void onPageLoaded(float current, float nextVisiblePage) {

        System.out.println("On page loaded| current : " + current + " , Page : " + fragment.page + " ,  Next : " + nextVisiblePage);
        fragment.currentProgress = current;
        fragment.nextProgress = nextVisiblePage;
        // A page that is not visible only records its fractions. The visible one also pushes them
        // to the activity and takes over page turns.
        if (fragment.getUserVisibleHint()) {
            fragment.activity.updateProgress(current, fragment.page, nextVisiblePage);
            fragment.activity.pageTurnListener = fragment.pageTurnListener;
        }
        fragment.refreshBookmarkIcon();
    }

    @Override
    public void onBookmark(String text) {
        Log.d("ReaderFragmentReflow", "text: " + text);
        // Progress is read from the WebView at this moment. A null text gives the fixed label in
        // AddBookmarkTask.
        fragment.addBookmark(fragment.page, fragment.webView.getCurrentProgress(), text, fragment.bookmarkIcon);
    }

    @Override
    public void onImageClick(String imgHref) {
        imageLink = imgHref;
        fragment.getContext().startActivity(new Intent(fragment.getContext(), ReaderImageActivity.class).putExtra("TAG_LINK", imgHref));
    }

    @Override
    public void onLinkClicked(String link) {
        lastLink = link;
        Log.d("ReaderFragmentReflow", "link: " + link);

        // Cancelling both pending tasks means only the last click within 300 ms opens. For
        // example, two clicks 100 ms apart run one OpenLinkTask, and it uses the second link.
        handler.removeCallbacks(openLinkTask);
        handler.removeCallbacks(clearLinkTask);
        handler.postDelayed(openLinkTask, 300);
    }


    @Override
    public void onHighlightAdded(final String selectedText, final long id, final String range) {
        System.out.println("Store highlights");

        // Storage work runs off the main thread. SaveHighlightTask reads the WebView progress in
        // its constructor, so that read still happens on this thread.
        new Thread(new SaveHighlightTask(this, range, id, selectedText)).start();

    }

    /**
     * Updates the stored range of the current page's highlights
     */
    @Override
    public void onHighlightChanged(long id, String range) {
        // All highlights in this chapter share one range string. Every entry with this page gets
        // the new range, and the id is not checked.
        ArrayList<Highlight> highlights = fragment.activity.bookReader.getHighlights(fragment.activity, fragment.activity.user.username);
        for (int i = 0; i < highlights.size(); i++) {
            Highlight h = highlights.get(i);
            if (h.position == fragment.page) {
                h.endXPath = range;
            }
        }
        fragment.activity.bookReader.saveHighlights(fragment.activity, fragment.activity.user.username, highlights);
    }

    @Override
    public String getHighlightJson() {
        ArrayList<Highlight> highlights = fragment.activity.bookReader.getHighlights(fragment.activity, fragment.activity.user.username);
        for (int i = 0; i < highlights.size(); i++) {
            Highlight h = highlights.get(i);
            // Returns the range of the first highlight stored for this chapter, or an empty string
            // when there is none.
            if (h.position == fragment.page) {
                return h.endXPath;
            }
        }
        return "";
    }

    @Override
    public void onHighlightRemoved(long id, String range) {
        ArrayList<Highlight> highlights = fragment.activity.bookReader.getHighlights(fragment.activity, fragment.activity.user.username);
        for (int i = 0; i < highlights.size(); i++) {
            Highlight h = highlights.get(i);
            // Removes the entry with the matching id. Other entries in this chapter take the new
            // range and are dropped too when it is empty or "[]". After each removal, i-- makes
            // the loop revisit the element that shifted into the freed slot. For example, removing
            // A from [A, B] at i=0 sets i to -1, and the loop increment brings it back to 0 for B.
            if (h.id == id)
                highlights.remove(i--);
            else if (h.position == fragment.page) {
                h.endXPath = range;
                if (TextUtils.isEmpty(range) || h.endXPath.equals("[]"))
                    highlights.remove(i--);
            }
        }
        fragment.activity.bookReader.saveHighlights(fragment.activity, fragment.activity.user.username, highlights);
    }

    /**
     * Opens the note dialog for the highlight with the given id
     */
    @Override
    public void onHighlightSelected(long id) {
        ArrayList<Highlight> highlights = fragment.activity.bookReader.getHighlights(fragment.activity, fragment.activity.user.username);
        for (int i = 0; i < highlights.size(); i++) {
            Highlight h = highlights.get(i);
            // Only the first match opens a dialog; an unknown id opens none.
            if (h.id == id) {
                showNoteDialog(h);
                break;
            }
        }
    }

    /**
     * Opens Notes Dialog
     *
     * @param h highlight object
     */
    private void showNoteDialog(Highlight h) {
        // The dialog is given the WebView along with the highlight.
        NoteDialogFragment noteDialogFragment = NoteDialogFragment.newInstance(h, fragment.webView);
        noteDialogFragment.show(fragment.activity.getSupportFragmentManager(), "");
    }

}
