package app.reader.page;

import com.bramelia.android.reader.Models.Highlight;

import java.util.ArrayList;

/**
 * Reads, changes and writes back the whole highlight list on a worker thread.
 */
class SaveHighlightTask implements Runnable {
    final long id;
    final String range;
    final String selectedText;
    final PageCallbacks callbacks;
    final float progress;

    SaveHighlightTask(PageCallbacks callbacks, String range, long id, String selectedText) {
        this.callbacks = callbacks;
        // Made on the main thread, where the WebView must be read
        this.progress = callbacks.fragment.webView.getCurrentProgress();
        this.range = range;
        this.id = id;
        this.selectedText = selectedText;
    }

    @Override
    public void run() {
        // update the stored range of this page's highlights, then add the new one

        ArrayList<Highlight> highlights = callbacks.fragment.activity.bookReader.getHighlights(callbacks.fragment.activity, callbacks.fragment.activity.user.username);
        for (int i = 0; i < highlights.size(); i++) {
            Highlight h = highlights.get(i);
            // Every existing highlight in this chapter first takes the new range, matching
            // onHighlightChanged.
            if (h.position == callbacks.fragment.page) {
                h.endXPath = range;
            }
        }
        // Stores the WebView progress read when the task was made.
        highlights.add(new Highlight(callbacks.fragment.page, progress, id, selectedText, range));
        callbacks.fragment.activity.bookReader.saveHighlights(callbacks.fragment.activity, callbacks.fragment.activity.user.username, highlights);
        // Looks up the new highlight by id and opens its note dialog, on the main thread.
        callbacks.fragment.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbacks.onHighlightSelected(id);
            }
        });
    }

}
