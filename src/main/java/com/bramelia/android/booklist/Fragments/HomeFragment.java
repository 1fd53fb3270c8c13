/*
 * Builds the home screen inside its host activity, driven from onViewCreated: the shared toolbar
 * first, then the recent grid, then search, then, for flagged builds with a verified or active
 * user, the recommended and editors' rows and the promo image. refreshRecent reads from the helper
 * and adapter that setupRecent creates, and setupSearch reads the toolbar menu that setupToolbar
 * inflates, so that order matters. onResume and onPause pair up a download broadcast receiver and
 * the activity's library listener, and each library load rebuilds the search suggestions. Pull to
 * refresh reloads the recent grid and the activity's loader, but only when a network is connected.
 */
package com.bramelia.android.booklist.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Helpers.BooklistActions;
import com.bramelia.android.booklist.Helpers.BooklistLoader;
import com.bramelia.android.booklist.Helpers.EditorsBooklistLoader;
import com.bramelia.android.booklist.Helpers.RecommendedBooklistLoader;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.booklist.Models.BookUrl;
import com.bramelia.android.booklist.Models.PagedResponse;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import adapter.BookListAdapter;
import adapter.RecentBookListAdapter;
import adapter.SearchSuggestionAdapter;
import api.ApiService;
import app.util.FileUtils;
import app.util.PreferenceUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Home screen of the booklist: recent books grid and search, plus recommended, editors' choice and
 * promo rows for bramelia builds. The host must be a BooklistActivity, because it is cast to one
 * and its user, loaders and callbacks are used directly.
 */
public class HomeFragment extends Fragment {

    /**
     * Read from the "isStore" preference in onViewCreated. Being static, the value is shared by
     * every instance of this fragment.
     */
    private static int isStoreMode;
    /**
     * Set in onCreateView from getActivity(). Every setup method and callback reads the user, the
     * loaders and the navigation calls through it.
     */
    private BooklistActivity activity;

    private RecyclerView recentRecycler;
    /**
     * Created in setupRecent. refreshRecent reads the recent list from it, and search suggestion
     * taps use it to open book info.
     */
    private BooklistActions recentBooksHelper;
    View rootView;
    /**
     * Holds the entries of the last promo response. Only the first entry is shown.
     */
    ArrayList promos;
    ImageView promoImage;


    private Toolbar toolbar;
    SwipeRefreshLayout refreshLayout;


    /**
     * Registered in onResume and unregistered in onPause. Each download service broadcast reloads
     * the recent grid.
     */
    private BroadcastReceiver downloadReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshRecent();
        }
    };

    /* *****************************************  PROMO  ****************************************************/

    private void loadPromo(View v){
        // The promo area becomes visible before the request is sent, so it stays visible with an
        // empty image if the request fails or returns nothing.
        View promoLayout = getView().findViewById(R.id.booklist_home_fragment_layout_promo);
        promoLayout.setVisibility(View.VISIBLE);
        promoImage = v.findViewById(R.id.booklist_promo_img);

        // A new Retrofit client with Gson conversion is built on every call. enqueue runs the
        // request in the background, and Retrofit on Android delivers the callback on the main
        // thread, where touching views is allowed.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.ebookshop.example/legacy/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Create Service
        ApiService apiService = retrofit.create(ApiService.class);
        Call<PagedResponse<BookUrl>> call = apiService.fetchPromoPosts();

        call.enqueue(new Callback<PagedResponse<BookUrl>>() {
            @Override
            public void onResponse(Call<PagedResponse<BookUrl>> call, Response<PagedResponse<BookUrl>> response) {

                // A failed or empty feed leaves the banner empty.
                if (response.body() == null || response.body().getData() == null || response.body().getData().isEmpty()) return;
                // Only the first entry's URL is loaded, even when the feed returns several.
                promos = new ArrayList<>(response.body().getData());
                String url = ((BookUrl) promos.get(0)).getUrl();
                // The memory and network no-cache policies make each load fetch the image again
                // rather than reuse a cached copy.
                Picasso.get()
                        .load(url)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .networkPolicy(NetworkPolicy.NO_CACHE).into(promoImage);
                Log.d("BooklistPromoFragment", "result: " + ((BookUrl) promos.get(0)).getUrl());

            }

            @Override
            public void onFailure(Call<PagedResponse<BookUrl>> call, Throwable t) {
                Log.d("BooklistPromoFragment", "error: " + t.getLocalizedMessage());

            }
        });
    }

    /* *****************************************  RECENT   ****************************************************/
    private void refreshRecent() {
        // Requires setupRecent to have run, because both recentBooksHelper and the recycler's
        // adapter come from it. onResume runs after onViewCreated, which keeps that order.
        ArrayList recentBooks = recentBooksHelper.getRecentList();

        // The cast holds because setupRecent attaches a RecentBookListAdapter.
        RecentBookListAdapter adapter = (RecentBookListAdapter) recentRecycler.getAdapter();
        adapter.updateBooks(recentBooks);


        // The placeholder is visible only while the list is empty. Tapping it opens the library
        // (see setupRecent).
        View emptyView = getView().findViewById(R.id.booklist_home_fragment_layout_emptyRecent); //show when empty
        if (recentBooks.isEmpty()){
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.GONE);
        }

        // setHasFixedSize(true) stops adapter changes alone from resizing the recycler, so a
        // layout pass is requested to re-measure the grid for the new item count.
        recentRecycler.requestLayout();
    }

    /**
     * Fills the recommended books row.
     */
    private void setupRecommended(){
        // The store button is shown only to verified users. This row can still load for users who
        // are only active.
        Button switchButton = getView().findViewById(R.id.booklist_home_fragment_button_recommended);
        if (activity.user.verified){ switchButton.setVisibility(View.VISIBLE);
        }else{ switchButton.setVisibility(View.GONE); }

        switchButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                activity.showStoreFragment();
            }
        });

        RecyclerView recommendedRecycler = getView().findViewById(R.id.booklist_home_fragment_recyclerView_recommended);
        recommendedRecycler.setNestedScrollingEnabled(false);
        recommendedRecycler.setHasFixedSize(true);

        // A horizontal single-line row inside a scrolling parent, which is why nested scrolling is
        // turned off.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recommendedRecycler.setLayoutManager(layoutManager);
        //click listener
        BookListAdapter.BookClickListener clickListener = new BookListAdapter.BookClickListener() {
            @Override
            public void onCoverClick(BooklistItem book, ImageView image, RecyclerView.Adapter adapter) {
                // Cover taps do nothing for unverified users, even though the row may be visible
                // to them.
                if (!activity.user.verified){ return; }
                activity.showFragmentIfNotShown(book.getBookId());
            }

            @Override
            public void onOptionsClick(BooklistItem book, View button, RecyclerView.Adapter adapter) { } };

        //Populate recommended
        BooklistLoader.BooklistCallback callback = new BooklistLoader.BooklistCallback() {
            @Override
            public void onStart() { }

            @Override
            public void onLoaded(ArrayList recommended) {
                //set layout visibility
                if (getView()==null){ return; }
                View recommendedLayout = getView().findViewById(R.id.booklist_home_fragment_layout_recommended);
                // The row stays hidden until the first list arrives, whether it comes from cache
                // or from the server.
                recommendedLayout.setVisibility(View.VISIBLE);

                //set adapter
                BookListAdapter adapter = new BookListAdapter(recommendedRecycler, recommended, activity.user, clickListener,true,true);
                recommendedRecycler.setAdapter(adapter);
            }

            @Override
            public void onError(String errorMessage) {
                System.out.println("I am on Fail");
            }

            @Override
            public void onFinished() { } };

        // Cache first, then server: cached books can fill the row at once and are replaced when
        // the fetch returns.
        BooklistLoader loader = new RecommendedBooklistLoader(activity, activity.user, callback);
        loader.loadFromCache();
        loader.fetchFromServer();
    }


    /**
     * Fills the editors' choice row.
     */
    private void setupEditors(){
        // Same verified-only rule for the store button as in the recommended row.
        Button switchButton = getView().findViewById(R.id.booklist_home_fragment_button_editors);
        if (activity.user.verified){ switchButton.setVisibility(View.VISIBLE); }
        else{ switchButton.setVisibility(View.GONE); }

        switchButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                activity.showStoreFragment();
            }
        });

        RecyclerView editorRecycler = getView().findViewById(R.id.booklist_home_fragment_recyclerView_editors);
        editorRecycler.setNestedScrollingEnabled(false);
        editorRecycler.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity,  RecyclerView.HORIZONTAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        editorRecycler.setLayoutManager(layoutManager);
        //click listener
        BookListAdapter.BookClickListener clickListener = new BookListAdapter.BookClickListener() {
            @Override
            public void onCoverClick(BooklistItem book, ImageView image, RecyclerView.Adapter adapter) {
                // Unverified users can see this row but cannot open its books.
                if (!activity.user.verified){ return; }
                activity.showFragmentIfNotShown(book.getBookId());
            }
            @Override
            public void onOptionsClick(BooklistItem book, View button, RecyclerView.Adapter adapter) { } };

        //Populate editors
        BooklistLoader.BooklistCallback callback = new BooklistLoader.BooklistCallback() {
            @Override
            public void onStart() { }

            @Override
            public void onLoaded(ArrayList editorsBooks) {
                //set layout visibility
                if (getView()==null){ return; }
                View editorsLayout = getView().findViewById(R.id.booklist_home_fragment_layout_editors);
                editorsLayout.setVisibility(View.VISIBLE);

                //set adapter
                BookListAdapter adapter = new BookListAdapter(editorRecycler, editorsBooks, activity.user, clickListener,true,true);

                editorRecycler.setAdapter(adapter);
            }

            @Override
            public void onError(String errorMessage) {

            }

            @Override
            public void onFinished() { }

        };

        // Same cache-then-server order as the recommended row, so onLoaded may run twice.
        BooklistLoader loader = new EditorsBooklistLoader(activity, activity.user, callback);
        loader.loadFromCache();
        loader.fetchFromServer();
    }

    /**
     * Sets up the grid of recently opened books.
     */
    private void setupRecent(){
        // The view-all button and the empty placeholder both open the library.
        Button viewAllButton = getView().findViewById(R.id.booklist_home_fragment_button_recent);

        viewAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.showLibraryFragment();
            }
        });

        View emptyView = getView().findViewById(R.id.booklist_home_fragment_layout_emptyRecent);
        emptyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                                activity.showLibraryFragment();

            }
        });

        //Load RecyclerView
        recentRecycler = getView().findViewById(R.id.booklist_home_fragment_recyvlerView_recent);
        recentRecycler.setNestedScrollingEnabled(false);
        recentRecycler.setHasFixedSize(true);
        recentRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Three columns when the screen is wide enough, else two
        int spanCount = 2;
        // Example: with a cell width of 300 px, a 1080 px screen gives 1080 > 900, so three
        // columns, while an 800 px screen stays at two.
        float viewCellWidth = getResources().getDimension(R.dimen.booklist_recent_cell_width);
        float width = FileUtils.getScreenWidth(activity);
        if (width > viewCellWidth * 3) {
            spanCount = 3;
        }

        GridLayoutManager mLayoutManager = new GridLayoutManager(activity, spanCount);
        mLayoutManager.setAutoMeasureEnabled(true);
        recentRecycler.setLayoutManager(mLayoutManager);

        //refresh the list when an action completes
        BooklistActions.ActionCallback actionCallback = new BooklistActions.ActionCallback() {
            @Override
            public void onComplete() { refreshRecent(); } };

        // Its completion callback reloads the grid after any action it runs. It must exist before
        // refreshRecent is first called.
        recentBooksHelper = new BooklistActions(activity, activity.user, actionCallback);

        BookListAdapter.BookClickListener clickListener = new BookListAdapter.BookClickListener() {
            @Override
            public void onCoverClick(BooklistItem book, ImageView image, RecyclerView.Adapter adapter) {
                recentBooksHelper.handleClick(book, image);
            }

            @Override
            public void onOptionsClick(BooklistItem book, View button, RecyclerView.Adapter adapter) {
                recentBooksHelper.showPopupMenu(button, book);
            }
        };

        // Attach to RecyclerView
        RecentBookListAdapter adapter = new RecentBookListAdapter(recentRecycler, new ArrayList(), activity.user, clickListener);
        recentRecycler.setAdapter(adapter);
    }


    /**
     * Connects the toolbar search view to the book suggestions.
     */
    private void setupSearch() {
        // Depends on setupToolbar having inflated the home menu. It is called again from the
        // library listener set in onResume.
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.booklist_home_menu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        BookListAdapter.BookClickListener clickListener = new BookListAdapter.BookClickListener(){
            @Override
            public void onCoverClick(BooklistItem book, ImageView image, RecyclerView.Adapter adapter) {

                // A suggestion whose id is "search" in any letter case stands for a category query
                // and opens the category page with its title, only when allowStore is true. Any
                // other suggestion opens book info.
                if(book.getBookId().equalsIgnoreCase("search")){
                    if(!getResources().getBoolean(R.bool.allowStore)){
                        return;
                    }
                    activity.showCategoryFragment(book.getTitle());
                }else{
                    BooklistActions recentActions = recentBooksHelper;
                    // recentBooksHelper is null only until setupRecent runs. In that case the tap
                    // does nothing.
                    if (recentActions != null) {
                        recentActions.openBookInfo(book, image);
                    }
                }
            }

            @Override
            public void onOptionsClick(BooklistItem book, View button, RecyclerView.Adapter adapter) {

            } };

        // Suggestions come from the library the activity holds at this moment, which is why the
        // library listener repeats this call.
        SearchSuggestionAdapter.setupSearchView(getActivity(), searchView, activity.booklistItems, clickListener);
    }

    /**
     * Sets up the toolbar title, menu and beacon action.
     */

    private void setupToolbar() {

        // Lower-cased once for the beacon check below. The toolbar-hiding check instead compares
        // the raw name ignoring case.
        String appName = getResources().getString(R.string.app_name).toLowerCase();

        toolbar = getActivity().findViewById(R.id.toolbar);

        // The toolbar belongs to the activity and is shared between fragments, so old items are
        // cleared before the home menu is inflated, or they would pile up.
        if(toolbar.getMenu() != null){

            toolbar.getMenu().clear();
        }
        toolbar.setTitle(getString(R.string.booklist_drawer_home));
        toolbar.inflateMenu(R.menu.booklist_home_menu);

        // For three specific app names, compared ignoring case, the toolbar is hidden entirely.
        if(getResources().getString(R.string.app_name).equalsIgnoreCase("RBT Tahun 5 SK") ||
                getResources().getString(R.string.app_name).equalsIgnoreCase("KPM") ||
                getResources().getString(R.string.app_name).equalsIgnoreCase("EbookPlus")){
            toolbar.setVisibility(View.GONE);
        }

        //Menu listeners
        toolbar.getMenu().findItem(R.id.booklist_home_menu_beacon).setVisible(!"kpm".equals(appName));
        // Returning true marks every item click as handled. Only the beacon item triggers an
        // action.
        toolbar.setOnMenuItemClickListener(item -> {
            Log.d("BooklistFragmentHome", "onNavigationItemSelected: " + getResources().getString(R.string.app_name));
            if (item.getItemId() == R.id.booklist_home_menu_beacon) {
                activity.openBeaconZone();
            }
            return true;
        });
        activity.applyToolbarBackground(toolbar);
    }

    /******************************************************************************************************
     * LIFE CYCLE                                                                                         *
     *****************************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BooklistActivity) getActivity();
        // setDefaultNightMode is app-wide, so opening this screen turns night mode off for all
        // activities.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        rootView = inflater.inflate(R.layout.booklist_home_fragment, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that case is caught and logged.
        try {
            if (downloadReceiver != null) {
                activity.unregisterReceiver(downloadReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The activity's loader callbacks are cleared on pause and set again on resume.
        activity.setLibraryListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so books opened or downloaded elsewhere appear.
        refreshRecent();
        // The search suggests from the library the activity holds now, so it is set up again on
        // every new load.
        activity.setLibraryListener(new BooklistActivity.LibraryListener() {
            @Override
            public void onLoaded(ArrayList items) {
                setupSearch();
            }
        });
        //Register Download Receiver
        IntentFilter filter = new IntentFilter("com.bramelia.android.Book_Download_Service");
        // Paired with the unregister call in onPause, so the receiver is active only while the
        // fragment is resumed.
        activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isStoreMode = PreferenceUtils.getIntFromFile(getContext(), "isStore");

        refreshLayout = rootView.findViewById(R.id.home_sl);

        // Must come before setupSearch, which looks up the search item in the menu inflated here.
        setupToolbar();

        setupRecent();
        setupSearch();

        // The extra rows load only for bramelia or white-label builds with a verified or active
        // user. Their store buttons and cover taps still require verified.
        if(getResources().getBoolean(R.bool.isBramelia) || getResources().getBoolean(R.bool.isBrameliaWhiteLabel)){
            //Recommended and Editor's Choice
            if(activity.user.verified || activity.user.active){
                setupRecommended();
                setupEditors();
                //populate promo
                loadPromo(rootView);
            }
        }

        // When offline, nothing is reloaded, but the spinner is still stopped below.
        refreshLayout.setOnRefreshListener(() -> {
            //Detect internet connection
            if(isOnline()) {
                refreshRecent();
                // bramelia builds reload through the bramelia loader. Other builds use the plain
                // booklist loader.
                if (getResources().getBoolean(R.bool.isBramelia)) {
                    activity.brameliaBooklistLoader.fetchFromServer();
                } else {
                    activity.booklistLoader.fetchFromServer();
                }
            }
            // Runs right after the fetches are started, so the spinner stops without waiting for
            // them to finish.
            refreshLayout.setRefreshing(false);
        });
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }


}
