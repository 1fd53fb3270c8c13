/*
 * Saves a new bookmark on a worker thread, started from ReflowReaderFragment.addBookmark. It reads
 * the user's whole bookmark list and appends one entry for the chapter and progress. The label is
 * the visible text, or a fixed label when no text was found. It then saves the list and posts
 * ShowBookmarkIconTask to the main thread to animate the stored view.
 */
package app.reader.page;

import android.view.View;

import com.bramelia.android.reader.Models.Bookmark;

import java.util.ArrayList;

class AddBookmarkTask implements Runnable {
    final String text;
    final ReflowReaderFragment fragment;
    final int page;
    final float progress;
    /**
     * View to animate into sight once the save finishes; ShowBookmarkIconTask reads it through
     * this task.
     */
    final View view;


    AddBookmarkTask(ReflowReaderFragment reflowReaderFragment, String text, int page, float progress, View view) {
        this.fragment = reflowReaderFragment;
        this.text = text;
        this.page = page;
        this.progress = progress;
        this.view = view;
    }

    @Override
    public void run() {
        ArrayList<Bookmark> bookmarks = fragment.activity.bookReader.getBookmarks(fragment.activity, fragment.activity.user.username);
        if (text == null) {
            bookmarks.add(new Bookmark(page, progress, "Bookmarked Page: "));
        } else {
            // Keeps at most 60 characters: a 100-character text keeps characters 0 to 59, and a
            // 60-character text stays whole.
            String cleanText = text.length() > 60 ? text.substring(0, 60) : text;
            bookmarks.add(new Bookmark(page, progress, cleanText));
        }
        fragment.activity.bookReader.saveBookmarks(fragment.activity, fragment.activity.user.username, bookmarks);
        // This runs on a worker thread, so the view animation has to be posted to the UI thread.
        fragment.activity.runOnUiThread(new ShowBookmarkIconTask(this));
    }
}
