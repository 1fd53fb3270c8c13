/*
 * Dialog button listener that makes the given ReaderActivity go back, then dismisses the dialog it
 * is attached to.
 */
package com.bramelia.android.reader.Activities;

import android.content.DialogInterface;

class BackPressClickListener implements DialogInterface.OnClickListener {
    final ReaderActivity activity;

    BackPressClickListener(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onBackPressed();
        dialog.dismiss();
    }
}
