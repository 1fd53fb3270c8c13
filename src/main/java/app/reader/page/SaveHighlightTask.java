package app.reader.page;

import com.bramelia.android.reader.Models.Highlight;

import java.util.ArrayList;

/**
 * Reads, changes and writes back the whole highlight list on a worker thread.
 */
class SaveHighlightTask implements Runnable {
    final long id;
    final String range;
    final String startXPathJson;
    final PageCallbacks callbacks;

    SaveHighlightTask(PageCallbacks callbacks, String range, long id, String startXPathJson) {
        this.callbacks = callbacks;
        this.range = range;
        this.id = id;
        this.startXPathJson = startXPathJson;
    }

    @Override
    public void run() {
        // update the stored range of this page's highlights, then add the new one

        ArrayList<Highlight> highlights = callbacks.fragment.activity.bookReader.getHighlights(callbacks.fragment.activity, callbacks.fragment.activity.user.username);
        for (int i = 0; i < highlights.size(); i++) {
            Highlight h = highlights.get(i);
            // Every existing highlight in this chapter first takes the new range, matching
            // onHighlightChanged2.
            if (h.position == callbacks.fragment.page) {
                h.endXPath = range;
            }
        }
        // Stores the WebView progress at the time this task runs, not when the selection was made.
        highlights.add(new Highlight(callbacks.fragment.page, callbacks.fragment.webView.getCurrentProgress(), id, startXPathJson, range));
        callbacks.fragment.activity.bookReader.saveHighlights(callbacks.fragment.activity, callbacks.fragment.activity.user.username, highlights);
        // Looks up the new highlight by id and opens its note dialog.
        callbacks.onHighlightSelected(id);
    }

}
