/*
 * Shows the library as tabbed pages and keeps each tab's book list in PreferenceUtils under the
 * user's username. onViewCreated first sets up the toolbar menu, through BooklistManager or
 * BooklistLoader depending on resource flags and the user's active state. It then builds a pager
 * over the default tabs plus the local tab. Each page is created with the sort and filter stored
 * at that moment. Menu choices and library loads call notifyDataSetChanged, and since every
 * position reports POSITION_NONE, all pages are recreated with the current settings. The library
 * listener set on the activity is removed in onDestroyView.
 */
package com.bramelia.android.booklist.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Helpers.BooklistLoader;
import com.bramelia.android.booklist.Helpers.BooklistManager;
import com.bramelia.android.booklist.Helpers.BooklistTabs;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.login.Models.Account;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import app.util.PreferenceUtils;

/**
 * The library: one tab for the whole library and one for the list the user keeps on this device,
 * each a MyLibraryFragment2 page sorted and filtered by the toolbar's menu.
 */
public class MyLibraryFragment extends Fragment {

    /**
     * Set in onViewCreated; null before it runs.
     */
    private BooklistActivity activity;
    /**
     * Used by the menu and library callbacks to rebuild pages; assigned right after setupToolbar,
     * before any of those callbacks can fire.
     */
    private FragmentStatePagerAdapter pagerAdapter;

    /**
     * The title is part of the storage key, so two tabs with the same title share one stored list.
     */
    public static class BooklistTab {
        public final int id;
        public final String title;

        public BooklistTab(int id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Returns one tab, so position 0 is the only position getTabBooks treats as the loaded
         * library.
         */
        public static List<BooklistTab> defaultTabs(Context context) {
            List<BooklistTab> tabs = new ArrayList<>();
            tabs.add(new BooklistTab(0, context.getString(R.string.booklist_drawer_library)));
            return tabs;
        }
    }

    private static List<BooklistTab> allTabs(Context context) {
        // Default tabs come first and the local tab last, matching the pager's positions because
        // the pager uses this same list.
        List<BooklistTab> tabs = BooklistTab.defaultTabs(context);
        tabs.add(BooklistTabs.createLocalTab(context));
        return tabs;
    }

    /**
     * The default tab holds the loaded library; a user tab holds its stored books. Never null.
     */
    public static ArrayList getTabBooks(BooklistActivity activity, int tag) {
        // Example: tag 0 is below the one default tab and returns a copy of the loaded library;
        // tag 1 reads the local tab's stored list; tag 2 or more makes get throw
        // IndexOutOfBoundsException.
        if (tag < BooklistTab.defaultTabs(activity).size()) {
            // A copy, so callers that change the list leave the activity's list as it is.
            return activity.booklistItems == null ? new ArrayList() : new ArrayList(activity.booklistItems);
        }
        return loadTab(activity, activity.user, allTabs(activity).get(tag));
    }

    public static void saveTabBooks(BooklistActivity activity, ArrayList books, int tag) {
        saveTab(activity, activity.user, allTabs(activity).get(tag), books);
    }

    public static void saveTab(Context context, Account user, BooklistTab tab, ArrayList books) {
        // Example: tab title "Local" and username "alice" store under key "BOOKLIST_TAG_TABSLocal"
        // in file "preferences_alice".
        PreferenceUtils.saveList(context, books, "BOOKLIST_TAG_TABS" + tab.title, user.username);
    }

    public static ArrayList<BooklistItem> loadTab(Context context, Account user, BooklistTab tab) {
        ArrayList<BooklistItem> books = PreferenceUtils.getList(context, new TypeToken<ArrayList<BooklistItem>>() {
        }, "BOOKLIST_TAG_TABS" + tab.title, user.username);
        // An absent key reads as null and becomes an empty list, keeping the never-null promise.
        return books == null ? new ArrayList<>() : books;
    }

    private boolean usesManagerSort() {
        return (getResources().getBoolean(R.bool.isBramelia) || getResources().getBoolean(R.bool.isBrameliaButElib)) && activity.user.active;
    }

    private void setupToolbar() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clearing first keeps menu items from a previous call from piling up.
        toolbar.getMenu().clear();
        toolbar.setTitle(R.string.booklist_drawer_library);
        // The username is the preferences tag, so sort and filter settings are kept per user.
        String tag = activity.user.username;
        if (usesManagerSort()) {
            toolbar.inflateMenu(R.menu.common_sort_hebat_menu);
            toolbar.setOnMenuItemClickListener(BooklistManager.createMenuListener(activity, tag, toolbar, new BooklistManager.MenuItemListener() {
                @Override
                public boolean onSortItemClick(MenuItem item) {
                    // Rebuilds every page, and getItem then reads the sort just chosen.
                    pagerAdapter.notifyDataSetChanged();
                    return true;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Returning false reports the item as not handled here.
                    return false;
                }
            }));
        } else {
            toolbar.inflateMenu(R.menu.common_sort_menu);
            toolbar.setOnMenuItemClickListener(BooklistLoader.createMenuListener(activity, tag, toolbar, new BooklistLoader.MenuFilterListener() {
                @Override
                public boolean onFilterSelected(MenuItem item) {
                    pagerAdapter.notifyDataSetChanged();
                    return true;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return false;
                }
            }));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.booklist_mylibrary_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be a BooklistActivity, or this cast throws ClassCastException.
        activity = (BooklistActivity) getActivity();
        setupToolbar();
        final List<BooklistTab> tabs = allTabs(activity);
        // Only the visible page is resumed; the others stay created but paused.
        pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Sort and filter are read whenever a page is created, not once, so a recreated
                // page picks up the latest choice.
                String tag = activity.user.username;
                if (usesManagerSort()) {
                    // This branch passes 0 as the filter mode.
                    return MyLibraryFragment2.newInstance(position, BooklistManager.loadSortMode(activity, tag), 0);
                }
                return MyLibraryFragment2.newInstance(position, BooklistLoader.getSortOrder(activity, tag), BooklistLoader.getFilterMode(activity, tag));
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // Without this the pager would keep existing pages after notifyDataSetChanged and
                // never show a new sort or library.
                return POSITION_NONE;
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabs.get(position).title;
            }
        };
        ViewPager pager = view.findViewById(R.id.booklist_mylibrary_viewpager);
        pager.setAdapter(pagerAdapter);
        ((TabLayout) view.findViewById(R.id.booklist_mylibrary_tabs)).setupWithViewPager(pager);
        // A newly loaded library rebuilds the pages.
        activity.setLibraryListener(new BooklistActivity.LibraryListener() {
            @Override
            public void onLoaded(ArrayList items) {
                // The loaded items are not used here; the rebuilt pages fetch their books again.
                pagerAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listener keeps later library loads from reaching the adapter of a view that
        // no longer exists.
        activity.setLibraryListener(null);
    }
}
