/*
 * Shows one library tab as a grid, with the tab index, sort and filter passed through newInstance
 * arguments and read back in onCreate. onViewCreated builds the list once through loadBooks.
 * onResume registers a download receiver that asks the adapter to highlight, and onPause removes
 * it. The books field is shared by the adapter, the add dialog and addBook, which appends a book,
 * saves the whole tab through MyLibraryFragment and pushes the list back to the adapter.
 */
package com.bramelia.android.booklist.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Helpers.BooklistActions;
import com.bramelia.android.booklist.Helpers.BooklistLoader;
import com.bramelia.android.booklist.Helpers.BooklistManager;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import adapter.BookListAdapter;
import app.util.FileUtils;

public class MyLibraryFragment2 extends Fragment {

    /**
     * Index of the tab in MyLibraryFragment. Indices at or past the default tab count may show the
     * add button.
     */
    private int tagNumber;
    private int sortType;
    /**
     * 0 means no filter, 1 keeps downloaded books only, and any other value is used as a category
     * id string.
     */
    private int filterType;

    /**
     * The list the adapter shows, and the list addBook appends to and saves.
     */
    private ArrayList books;
    private BooklistActivity activity;
    private GridLayoutManager layoutManager;
    private BookListAdapter bookAdapter;

    /**
     * The three keys written here are the ones onCreate reads back.
     */
    public static MyLibraryFragment2 newInstance(int tagNumber, int sortType, int filterType) {
        MyLibraryFragment2 fragment = new MyLibraryFragment2();
        Bundle arguments = new Bundle();
        arguments.putInt("FRAGMENT_TAG_NUMBER", tagNumber);
        arguments.putInt("BOOKLIST_TAG_SORT", sortType);
        arguments.putInt("BOOKLIST_TAG_FILTER", filterType);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Each download service broadcast restarts the adapter's highlight.
     */
    private final BroadcastReceiver downloadReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAdapter();
        }
    };

    private void updateSpanCount(){
        // Returns early until setupList has created the layout manager.
        if (layoutManager==null){ return; }
        float viewCellWidth = getResources().getDimension(R.dimen.booklist_mylibrary_cell_width);
        float screenWidth = FileUtils.getScreenWidth(activity);
        // Example: 1080 px / 250 px = 4.32 gives 4 columns. A screen narrower than one cell gives
        // 1, because max is applied before the cast.
        int spanCount = (int) Math.max(1.0f, screenWidth / viewCellWidth);

        layoutManager.setSpanCount(spanCount);
    }

    /**
     * The tab's books with this page's filter and sort applied; an empty list, never null.
     */
    private ArrayList loadBooks() {
        ArrayList books = MyLibraryFragment.getTabBooks(activity, tagNumber);
         if (filterType==1 && books !=null){
             books = BooklistLoader.filterDownloaded(activity, books, activity.user);
         }else if (filterType !=0 && books !=null){
             books = BooklistLoader.filterByCategory(books, new String[]{"" + filterType});
         }
        if (books !=null){
            // bramelia builds with an active user sort through BooklistManager for every sortType,
            // including 1. Otherwise sortType 1 keeps the stored order.
            if((getActivity().getResources().getBoolean(R.bool.isBramelia) || getActivity().getResources().getBoolean(R.bool.isBrameliaButElib)) && activity.user.active) {
                books = BooklistManager.applyFilter(books, sortType);
            }else if (sortType != 1){
                books = BooklistLoader.sortBooks(books, sortType);
            }
        }
        // Both the tab lookup and the filters may yield null, which becomes an empty list here.
        return books == null ? new ArrayList() : books;
    }

    private void setupList() {
        // view image callback
        BooklistActions.ActionCallback callback = new BooklistActions.ActionCallback() {
            @Override
            public void onComplete() {
                // After an action, the tab is reloaded from storage so the grid shows the saved
                // state.
                books = loadBooks();
                updateBooks(books);
            }
        };
        //Helper, for view image only
        final BooklistActions helper = new BooklistActions(activity, activity.user, callback);

        // Handle book click
        BookListAdapter.BookClickListener clickListener = new BookListAdapter.BookClickListener() {
            @Override
            public void onCoverClick(BooklistItem book, ImageView image, RecyclerView.Adapter adapter) {
                helper.handleClick(book, image);
            }

            @Override
            public void onOptionsClick(BooklistItem book, View button, RecyclerView.Adapter adapter) {
                helper.showPopupMenu(button, book);
            }
        };

        // adapter
        books = loadBooks();
        //set adapter
        layoutManager = new GridLayoutManager(getActivity(), 1);
        layoutManager.setAutoMeasureEnabled(true);
        RecyclerView recommendedRecycler = getView().findViewById(R.id.booklist_mylibrary_viewpager_fragment_recyclerview);
        recommendedRecycler.setLayoutManager(layoutManager);
        updateSpanCount();
        bookAdapter = new BookListAdapter(recommendedRecycler, books, activity.user, clickListener);

        //Add book
        final FloatingActionButton addButton = getView().findViewById(R.id.booklist_mylibrary_viewpager_fragment_fab);
        // The add button appears only on custom tabs (index at or past the default count), with no
        // filter and sortType 1.
        if (tagNumber >= MyLibraryFragment.BooklistTab.defaultTabs(activity).size() && filterType==0 && sortType==1){
            //show add button
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddDialog(view);
                }
            });

            // Hide add button when scrolling down
            recommendedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Downward scrolls (dy > 0) hide the button. Any other scroll, including dy ==
                    // 0, shows it again.
                    if (dy > 0) {
                        // Hide add button
                        if (addButton.isShown()) {
                            addButton.hide();
                        }
                    } else {
                        // Show add button
                        if (!addButton.isShown()) {
                            addButton.show();
                        }
                    }
                }
            });
        }else{
            addButton.setVisibility(View.GONE);
        }

        recommendedRecycler.setAdapter(bookAdapter);
        recommendedRecycler.setVerticalScrollBarEnabled(true);
    }

    /* ********************************************** OVERRIDE **************************************************************/

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen width changes on rotation, so the column count is recomputed.
        updateSpanCount();
    }

    /* ********************************************** LIFE CYCLE **************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BooklistActivity) getActivity();
        // If arguments are missing, the exception is caught and all three fields keep their
        // default 0: first tab, sort 0, no filter.
        try {
            tagNumber = getArguments().getInt("FRAGMENT_TAG_NUMBER");
            sortType = getArguments().getInt("BOOKLIST_TAG_SORT");
            filterType = getArguments().getInt("BOOKLIST_TAG_FILTER");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.booklist_mylibrary_viewpager_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume. Unlike HomeFragment, there is no guard here.
        activity.unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register local receive for book download
        IntentFilter filter = new IntentFilter("com.bramelia.android.Book_Download_Service");
        activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        // bookAdapter already exists here, because onViewCreated runs before onResume.
        refreshAdapter();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList();
    }

    /****************************************** Show add dialog  ***************************************************/
    private void showAddDialog(View view) {
        // The sheet is given the current books list. Picking a cover adds that book to this tab.
        CustomListDialogFragment addSheet = CustomListDialogFragment.newInstance(view, books, new BookListAdapter.BookClickListener() {
            @Override
            public void onCoverClick(BooklistItem book, ImageView image, RecyclerView.Adapter adapter) {
                addBook(book);
            }
            @Override
            public void onOptionsClick(BooklistItem book, View button, RecyclerView.Adapter adapter) { } });
        addSheet.show(activity.getSupportFragmentManager(), "");
    }

    private void addBook(BooklistItem book) {
        // Duplicates are detected through contains, that is, BooklistItem.equals.
        if (books==null){ return; }
        // Relies on BooklistItem.equals, so an equal item already in the tab is ignored.
        if (books.contains(book)){ return; }  //already added
        //Add to library and save
        books.add(book);
        // The whole list is saved for this tab, then the adapter gets the same list.
        MyLibraryFragment.saveTabBooks(activity, books, tagNumber);
        updateBooks(books);
    }
    /* **********************************  UPDATE  **************************************************************/

    public void refreshAdapter(){
        // Depends on setupList having created the adapter.
        bookAdapter.startHighlight();
    }

    public void updateBooks(ArrayList _books) {
        // Replaces the adapter's list with the one given.
        bookAdapter.setBooks(_books);
    }

}
