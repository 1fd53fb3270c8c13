/*
 * Handles the locally stored booklist tab. It creates that tab with the fixed id 999 and a
 * localized title, and removes a book from the list saved for the tab in the user's preferences.
 * The preference key is "BOOKLIST_TAG_TABS" followed by the tab title, scoped by username.
 */
package com.bramelia.android.booklist.Helpers;

import android.content.Context;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Fragments.MyLibraryFragment;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.login.Models.Account;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import app.util.PreferenceUtils;

public abstract class BooklistTabs {
    public static MyLibraryFragment.BooklistTab createLocalTab(Context context) {

        return new MyLibraryFragment.BooklistTab(999, context.getResources().getString(R.string.booklist_tab_local));

    }

    public static void removeBooklistFromTabs(Context context, Account user,BooklistItem item) {

        // The tab is rebuilt only for its title, which forms part of the preference key, so a
        // different localized title reads and writes a different stored list.
        MyLibraryFragment.BooklistTab tab=createLocalTab(context);
         ArrayList<BooklistItem> booklist = PreferenceUtils.getList(context, new TypeToken<ArrayList<BooklistItem>>() {
        }, "BOOKLIST_TAG_TABS" + tab.title, user.username);
        // When nothing is stored yet, an empty list is used and saved, so the key exists after the
        // call.
        if (booklist == null) {
            booklist = new ArrayList<>();
        }
        // Removes the first item equal to the given one and saves the list even when no item
        // matched.
        booklist.remove(item);
        PreferenceUtils.saveList(context, booklist, "BOOKLIST_TAG_TABS" + tab.title, user.username);
    }
}
