/*
 * Drops the image link held by PageCallbacks, unless the activity reports that the tap was already
 * handled.
 */
package app.reader.page;

class ClearLinkTask implements Runnable {
    final PageCallbacks callbacks;

    ClearLinkTask(PageCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void run() {
        if (!callbacks.fragment.activity.tapHandled) {
            callbacks.imageLink = null;
        }
    }

}
