/*
 * Opens the link stored in PageCallbacks.lastLink once the click delay has passed. It first treats
 * the link as a chapter reference and jumps to that chapter. If the lookup or the jump throws, the
 * link goes to an external browser only when it is absolute, the reader is not locked down and the
 * preventExternalBrowser resource is false; otherwise nothing happens.
 */
package app.reader.page;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bramelia.android.R;

class OpenLinkTask implements Runnable {
    final PageCallbacks callbacks;

    OpenLinkTask(PageCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void run() {
        try {
            // Any exception thrown by findChapterIndex or goToPage sends control to the
            // external-link branch below.
            callbacks.fragment.activity.goToPage(callbacks.fragment.activity.bookReader.findChapterIndex(callbacks.lastLink), false);
            Log.d("ReaderFragmentFlow", callbacks.lastLink);
        } catch (Exception e) {
            e.printStackTrace();
            // Not an internal link: open absolute URLs in an external browser when allowed
            if (Uri.parse(callbacks.lastLink).isAbsolute() && !callbacks.fragment.activity.lockdown && !callbacks.fragment.getResources().getBoolean(R.bool.preventExternalBrowser)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(callbacks.lastLink));
                callbacks.fragment.startActivity(browserIntent);
            }
        }
    }

}
