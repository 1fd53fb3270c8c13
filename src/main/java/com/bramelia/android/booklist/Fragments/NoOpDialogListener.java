package com.bramelia.android.booklist.Fragments;

import android.content.DialogInterface;

/**
 * Listener for an OK button that only dismisses: the dialog closes itself on click. The fragment
 * reference is stored but never read.
 */
class NoOpDialogListener implements DialogInterface.OnClickListener {
    final HomeFragment homeFragment;
    NoOpDialogListener(HomeFragment homeFragment) {

        this.homeFragment = homeFragment;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) { }
}
