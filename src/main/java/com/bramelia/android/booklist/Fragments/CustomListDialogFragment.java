/*
 * Shows a titleless dialog placed near an anchor view that holds a search view wired to the host
 * BooklistActivity's booklistItems and this dialog's own items through
 * SearchSuggestionAdapter.setupAddSearchView. When a cover is picked, the dialog closes first and
 * then passes the click to the caller's listener. The anchor, items and listener live only in
 * fields set by the constructor, so an instance the system re-creates has none of them.
 */
package com.bramelia.android.booklist.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Models.BooklistItem;

import java.util.ArrayList;

import adapter.BookListAdapter;
import adapter.SearchSuggestionAdapter;
import app.util.FileUtils;

public class CustomListDialogFragment extends DialogFragment {
    private View anchorView;
    private ArrayList items;
    private BookListAdapter.BookClickListener listener;

    public CustomListDialogFragment() {
    }

    /**
     * The values go into fields, not into the fragment arguments, so they last only as long as
     * this instance.
     */
    public CustomListDialogFragment(View anchorView, ArrayList items, BookListAdapter.BookClickListener listener) {
        this.anchorView = anchorView;
        this.items = items;
        this.listener = listener;
    }

    public static CustomListDialogFragment newInstance(View anchorView, ArrayList items, BookListAdapter.BookClickListener listener) {
        return new CustomListDialogFragment(anchorView, items, listener);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        BooklistActivity activity = (BooklistActivity) getActivity();
        // A dialog the system re-creates has lost the tab it adds to, so it closes.
        if (listener == null) {
            dismiss();
            return null;
        }
        // The title feature has to be requested before the inflated view becomes the dialog's
        // content, so this call stays ahead of the inflate below.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The 100 dp limit is converted to pixels for this display before it is passed on.
        FileUtils.positionDialogWithLimit(getDialog(), anchorView, FileUtils.dpToPx(activity, 100.0f));

        // The root of the inflated layout is cast to SearchView, so that layout must have a
        // SearchView at its root.
        SearchView view = (SearchView) inflater.inflate(R.layout.booklist_mylibrary_customlist_searchview, container);
        SearchSuggestionAdapter.setupAddSearchView(getActivity(), view, activity.booklistItems, items, new BookListAdapter.BookClickListener() {
            @Override
            public void onCoverClick(@NonNull BooklistItem book, ImageView cover, RecyclerView.Adapter adapter) {
                // The dialog closes before the caller's listener runs, so it is gone whatever that
                // listener does next.
                CustomListDialogFragment.this.dismiss();
                listener.onCoverClick(book, cover, adapter);
            }

            // Option clicks on suggestions do nothing inside this dialog.
            @Override
            public void onOptionsClick(@NonNull BooklistItem book, View optionView, RecyclerView.Adapter adapter) {

            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // The dim behind the dialog is set in onStart because the window has its attributes by
        // then; 0.5 is half of the 0 to 1 range.
        windowParams.dimAmount = 0.5f;
        window.setAttributes(windowParams);
    }
}
