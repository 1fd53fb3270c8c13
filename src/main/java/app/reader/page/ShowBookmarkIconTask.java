/*
 * Posted to the main thread after AddBookmarkTask has saved; it animates that task's stored view
 * into sight.
 */
package app.reader.page;

import app.util.AnimationHelper;

class ShowBookmarkIconTask implements Runnable {
    final AddBookmarkTask task;


    ShowBookmarkIconTask(AddBookmarkTask task) {

        this.task = task;
    }

    @Override
    public void run() {
        AnimationHelper.showWithPushDown(task.fragment.activity, task.view, 150);
    }
}
