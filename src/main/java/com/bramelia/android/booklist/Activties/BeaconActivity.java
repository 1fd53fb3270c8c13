/*
 * Shows the books tied to a beacon UUID in a grid with search, filter, sort and refresh, and lets
 * the user switch the background beacon service on or off. The UUID comes either from the
 * launching intent or from the value BeaconService has stored. With an intent UUID the switch is
 * hidden, the toolbar stays fixed and no beacon, Bluetooth or location receivers are registered.
 * refreshState is the central step: receivers, the switch and onResume all call it, and it either
 * starts loadBooks or explains in the empty view why nothing can be shown. loadBooks passes its
 * result to showBooks, which filters and sorts it into the adapter, and setupSearch then rebinds
 * suggestions to the new list.
 */
package com.bramelia.android.booklist.Activties;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.R;
import com.bramelia.android.booklist.Helpers.BeaconBooklistLoader;
import com.bramelia.android.booklist.Helpers.BooklistActions;
import com.bramelia.android.booklist.Helpers.BooklistLoader;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.booklist.Services.BeaconService;
import com.bramelia.android.login.Models.Account;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import adapter.BookListAdapter;
import adapter.SearchSuggestionAdapter;

import app.login.helper.LoginHelper;
import app.util.DialogHelper;
import app.util.FileUtils;

import java.util.ArrayList;

public class BeaconActivity extends AppCompatActivity {
    /*
    AppCompatActivity activity should do the following for the beacon service:
    1. Set the login.
    2. Initialise recycler view.
    3. Initialise the beacon switch.
 */

    String logTag = "BeaconActivity";
    SwitchCompat beaconSwitch;
    protected Toolbar toolbar;
    protected RecyclerView recyclerView;
    private BookListAdapter adapter;
    private Account login;
    /**
     * Raw list handed to the adapter and to search suggestions; it starts empty in
     * setupRecyclerView and is replaced by a new list on each successful load, which is why search
     * is rebound after every load.
     */
    private ArrayList items;
    private BooklistActions bookActions;
    private GridLayoutManager layoutManager;
    /**
     * Holds the most recent loader so the refresh menu can ask it to fetch again and the
     * snackbar's cancel action can stop it; null until the first load starts.
     */
    private BooklistLoader beaconLoader;
    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * Guard flag for loadBooks; true from the start of a load until onFinished, onLoaded or
     * onError runs.
     */
    private boolean loading;
    /**
     * UUID passed in by the launching intent; non-null means a scanned beacon, and it then takes
     * precedence over the UUID stored by BeaconService everywhere.
     */
    private String beaconUuid;
    private final BroadcastReceiver beaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A beacon broadcast arrived, so refreshState re-reads the stored UUID and either
            // loads books or updates the message.
            refreshState();
        }
    };
    private final BroadcastReceiver providersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshState();
        }
    };
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                refreshState();
            }
            // Only the final STATE_OFF and STATE_ON matter; the TURNING states are ignored, and a
            // missing extra falls back to ERROR, which matches neither.
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                if(state==BluetoothAdapter.STATE_OFF || state==BluetoothAdapter.STATE_ON) {
                    refreshState();
                }
            }
        }
    };
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The download service sent an update, so refresh the list
                reloadAdapter();
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Tablets or phones may allow rotation depending on this resource; when it is true the
        // activity is locked to portrait.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        /* Retrieve the logged-in account */
        login = new Gson().fromJson(getIntent().getExtras().getString(LoginHelper.LOGIN_EXTRA), Account.class);

        // Absent extra gives null, which selects the mode driven by the background service instead
        // of a scanned tag.
        beaconUuid = getIntent().getExtras().getString("SCANNER_TAG_UUID", null);

        setContentView(R.layout.beacon_activity);

        // Must run before setupSearch, which looks up the search item in the menu inflated here.
        setupToolbar();

        // At this point items is still null and bookActions is unset; search is rebound after each
        // load, and bookActions is only used on click.
        setupSearch();

        // Must come after setContentView so the switch view exists.
        setupSwitch();

        // Creates emptyView, progressBar and the adapter; until this runs refreshState returns
        // early because emptyView and recyclerView are null.
        setupRecyclerView();
    }

    /**
     * This will initialise the toolbar component inside the activity.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        // Title is the app name and the beacon title joined by one space.
        toolbar.setTitle(getText(R.string.app_name) + " " + getText(R.string.beacon_title));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.beacon_menu);
        // Both menus are inflated into the same toolbar, so the beacon items and the shared sort
        // items appear together.
        toolbar.inflateMenu(R.menu.common_sort_menu);
        toolbar.setOnMenuItemClickListener(
                BooklistLoader.createMenuListener(this, login.username, toolbar, new BooklistLoader.MenuFilterListener() {
                    @Override
                    public boolean onFilterSelected(MenuItem menuItem) {
                        // A filter was selected, so just show the filtered books
                        showBooks(items);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.beacon_menu_refresh) {
                            Snackbar.make(recyclerView, R.string.common_refreshing, Snackbar.LENGTH_SHORT)
                                    .setAction(R.string.common_cancel, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (beaconLoader != null) {
                                                beaconLoader.cancel();
                                            }
                                        }
                                    })
                                    .show();
                            // The snackbar is only a notice; the refresh itself starts here right
                            // away.
                            refreshFromServer();
                        }
                        return true;
                    }
                })
        );

        if (beaconUuid != null) {
            // Keep the toolbar from scrolling
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            // A flag value of 0 clears every scroll behaviour of the AppBarLayout.
            layoutParams.setScrollFlags(0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count for the new screen width.
        updateSpanCount();
    }

    private void loadBooks(String uuid) {
        // Prevents overlapping loads; the flag is cleared when the server answers (onFinished,
        // the only call for a portal answer) and in onLoaded or onError.
        if (loading) {
            return;
        }

        // Every callback runs against the views set up in setupRecyclerView, so loadBooks relies
        // on that setup having run first.
        BooklistLoader.BooklistCallback bookLoaderCallback = new BooklistLoader.BooklistCallback() {
            @Override
            public void onLoaded(ArrayList books) {
                items = books;
                loading = false;
                showBooks(items);
                setupSearch();
            }

            @Override
            public void onError(String error) {
                loading = false;
                // Existing books stay on screen after an error; the message becomes visible only
                // when the list is empty.
                emptyView.setText(error);
                if (items.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinished() {
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        };

        // A new loader is made per load and replaces the previous one in beaconLoader.
        beaconLoader = new BeaconBooklistLoader(this, login, uuid, bookLoaderCallback);
        beaconLoader.refresh();
        loading = true;
    }

    private void showBooks(ArrayList books) {
        if (books == null) {
            return;
        }

        // Filter mode 0 shows everything, 1 keeps downloaded books only, and any other value is a
        // category id; for example mode 7 becomes the string "7" passed to filterByCategory.
        int mode = BooklistLoader.getFilterMode(this, login.username);
        if (mode == 1) {
            // Show downloaded books only
            books = BooklistLoader.filterDownloaded(this, books, login);
        } else if (mode != 0) {
            // User category was selected
            books = BooklistLoader.filterByCategory(books, new String[] {mode + ""});
        }

        // Set order of library items
        int sortMode = BooklistLoader.getSortOrder(this, login.username);
        // Sort mode 1 keeps the loader's order; any other value re-sorts.
        if (sortMode != 1) {
            books = BooklistLoader.sortBooks(books, BooklistLoader.getSortOrder(this, login.username));
        }

        adapter.updateBooks(books);
    }

    private void refreshFromServer() {
        // Asks the current loader for fresh server data; before the first load there is no loader
        // and only refreshState runs.
        if (beaconLoader != null) {
            beaconLoader.fetchFromServer();
        }
        // Re-evaluates the UUID and may start a new load, which loadBooks skips while one is still
        // running.
        refreshState();

    }

    private void updateSpanCount() {
        if (layoutManager == null) {
            return;
        }

        // Columns are the screen width divided by the cell width plus 20: width 1080 with cell
        // width 300 gives 1080/320 = 3.375, truncated to 3; width 200 gives 0.625, raised to 1 by
        // Math.max before the cast.
        int newSpanCount = (int) Math.max(1, FileUtils.getScreenWidth(this)/(this.getResources().getDimension(R.dimen.booklist_mylibrary_cell_width)+20));
        layoutManager.setSpanCount(newSpanCount);
    }

    /*
     * Intialise the BookList view.
     */
    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.beacon_activity_recyclerview);
        /* The book actions will control click events from library cards */
        BooklistActions.ActionCallback actionCallback = new BooklistActions.ActionCallback() {
            @Override
            public void onComplete() {
                reloadAdapter();
            }
        };
        bookActions = new BooklistActions(this, login, actionCallback);

        /* Adapter configuration */
        BookListAdapter.BookClickListener bookClickListener = new BookListAdapter.BookClickListener() {
            @Override
            public void onCoverClick(BooklistItem book, ImageView bookImage, RecyclerView.Adapter bookAdapter) {
                // Opening a book passes the scanned UUID, or else the one BeaconService stored.
                bookActions.openBookInfoWithBeacon(book, bookImage, beaconUuid == null ?
                    BeaconService.loadBeaconUuid(BeaconActivity.this) : beaconUuid);
            }

            @Override
            public void onOptionsClick(BooklistItem book, View button, RecyclerView.Adapter bookAdapter) {
                // No options shown
            }
        };
        // The list and the two status views are set before the adapter is built, because the load
        // callbacks and refreshState depend on them.
        items = new ArrayList();
        emptyView = findViewById(R.id.beacon_activity_textview_empty);
        progressBar = findViewById(R.id.beacon_activity_progressbar);
        adapter = new BookListAdapter(recyclerView, items, login, bookClickListener, true);

        // Starts with one column and is sized right away; updateSpanCount returns early unless
        // this manager exists.
        layoutManager = new GridLayoutManager(this, 1);
        updateSpanCount();

        /* Create recycler view components */
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /*
     * Refresh the book list adapter.
     */
    public void reloadAdapter() {
        adapter.startHighlight();
    }

    /**
     * This will refresh the state of the beacon view elements such as message text
     * and view visibility, and load the books when a beacon UUID is known.
     */
    public void refreshState() {
        // Receivers or the switch may fire before setupRecyclerView has found these views; the
        // early return avoids touching them.
        if (emptyView == null || recyclerView == null) {
            return;
        }

        String uuid = beaconUuid == null ? BeaconService.loadBeaconUuid(BeaconActivity.this) : beaconUuid;
        Log.d(logTag, "UUID: " + uuid);

        if (uuid != null) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Called on every refresh with a UUID; loadBooks returns at once if a load is running.
            loadBooks(uuid);

            ((BaseApplication)getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Beacon Statistics")
                    .setAction("Beacon Triggered")
                    .setLabel(uuid)
                    .build());
        } else {
            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            // Check if the beacon feature is on or off, bluetooth is on or off, and location
            // services are on or off. Then edit the text in the textview accordingly.
            if(!BeaconService.restoreBeaconState(BeaconActivity.this)) {
                emptyView.setText(getText(R.string.beacon_textview_beaconoff_text));
            } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                emptyView.setText(getText(R.string.beacon_textview_bluetoothoff_text));
            } else if(!(lm.isProviderEnabled( LocationManager.GPS_PROVIDER )) &&
                    !(lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER ))) {
                emptyView.setText(getText(R.string.beacon_textview_locationoff_text));
            } else {
                emptyView.setText(getText(R.string.beacon_textview_scaning_text) + " " + getText(R.string.app_name) + " Zone");
            }
        }
    }

    /**
     * This will initialise the beacon switch and set it to the current beacon service state.
     * Also sets a state changed listener, enabling and disabling the service when
     * the switch is turned on and off.
     */
    public void setupSwitch() {
        beaconSwitch = findViewById(R.id.beacon_activity_switch);
        if (beaconUuid != null) {
            // Beacon was scanned, so don't show beacon on/off switch
            beaconSwitch.setVisibility(View.GONE);
        } else {
            // The checked state is set before the listener is attached, so restoring it does not
            // trigger the listener.
            beaconSwitch.setChecked(BeaconService.restoreBeaconState(BeaconActivity.this));
            beaconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    /* User intended to switch on the service */
                    if (isChecked) {
                        /* The service is already on */
                        if (BeaconService.restoreBeaconState(BeaconActivity.this)) {
                            return;
                        }

                        /* Show the notice before turning the service on */
                        AlertDialog.Builder dialogBuilder = DialogHelper.createBuilder(
                                BeaconActivity.this,
                                R.style.AlertDialogText,
                                BeaconActivity.this.getString(R.string.common_notice),
                                BeaconActivity.this.getString(R.string.beacon_notice));

                        // Not cancellable, so the user must answer with OK or Cancel and the
                        // switch cannot be left checked while the service is off.
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setPositiveButton(BeaconActivity.this.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Start the beacon service and refresh
                                BeaconService.start(BeaconActivity.this);
                                refreshFromServer();
                            }
                        });
                        dialogBuilder.setNegativeButton(BeaconActivity.this.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Keep the beacon service off and turn the switch back off.
                                beaconSwitch.setChecked(false);
                            }
                        });
                        dialogBuilder.show();
                    } else {
                        // Turn off the beacon service
                        BeaconService.stop(BeaconActivity.this);
                        refreshState();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // In case the service is still running when activity is destroyed.
        if (BeaconService.restoreBeaconState(this)) {
            BeaconService.stop(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(downloadReceiver);
        // Mirrors the early return in onResume: in scanned mode these three receivers were never
        // registered, and unregistering one that is not registered throws
        // IllegalArgumentException.
        if (beaconUuid != null) {
            return;
        }

        unregisterReceiver(beaconReceiver);
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(providersReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // First refresh the activity elements.
        refreshState();

        // RECEIVER_EXPORTED lets broadcasts sent by the system or other apps reach this receiver;
        // recent Android releases require a flag like this for receivers registered at runtime.
        registerReceiver(downloadReceiver,
                new IntentFilter("com.bramelia.android.Book_Download_Service"),
                Context.RECEIVER_EXPORTED);

        if (beaconUuid != null) {
            return;
        }

        registerReceiver(beaconReceiver,
                new IntentFilter("BEACON_TAG_BROADCAST"),
                Context.RECEIVER_EXPORTED);
        registerReceiver(bluetoothReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                Context.RECEIVER_EXPORTED);
        registerReceiver(providersReceiver,
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
                Context.RECEIVER_EXPORTED);
        // Screen view hit with custom dimensions: 1 is the username, 2 is left empty and 3 is the
        // app name.
        Tracker mTracker = ((BaseApplication) getApplication()).getTracker();
        mTracker.setScreenName("e-Sentral Zone");
        mTracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, login.username)
                .setCustomDimension(2, null) /*empty*/
                .setCustomDimension(3, getString(R.string.app_name))
                .build());
    }

    /**
     * This will initialise the search functionality within the activity.
     * Provides a suggestion dropdown when matching a book.
     * Load the book activity when a suggestion is clicked.
     */
    private void setupSearch() {
        final MenuItem searchItem = toolbar.getMenu().findItem(R.id.beacon_menu_search);
        // The search item's action view must be a SearchView, or this cast fails.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        BookListAdapter.BookClickListener bookClickListener = new BookListAdapter.BookClickListener() {
            @Override
            public void onCoverClick(BooklistItem book, ImageView bookImage, RecyclerView.Adapter bookAdapter) {
                bookActions.openBookInfoWithBeacon(book, bookImage, beaconUuid == null ?
                        BeaconService.loadBeaconUuid(BeaconActivity.this) : beaconUuid);
            }

            @Override
            public void onOptionsClick(BooklistItem book, View button, RecyclerView.Adapter bookAdapter) {
                // Do nothing
            }
        };

        // Setup up link between the searchView and the suggestion adapter
        SearchSuggestionAdapter.setupSearchView(this, searchView, items, bookClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On Android 12 and later, a missing fine location permission triggers a request for it
        // together with the runtime Bluetooth scan, connect and advertise permissions, under
        // request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_ADVERTISE },1);
            }
        }
        // Checked again on every Android version and requested with the legacy Bluetooth
        // permission under code 103; each code has its own branch in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.BLUETOOTH}, 103);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
        if (requestCode == 103) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Permission is denied
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    DialogHelper.showMessage(this, getString(R.string.location_permission_not_granted),
                            getString(R.string.app_name) + getString(R.string.promote_location_permission));
                } else {
                    DialogHelper.showPermissionSettingsDialog(this,
                            getString(R.string.location_permission_not_granted),
                            getString(R.string.app_name) + getString(R.string.promote_location_permission) + getString(R.string.promote_setting_activity));
                }
            }
        }
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // For code 1 the first permission is also fine location, as listed in onStart.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    DialogHelper.showMessage(this, "Bluetooth permission not granted",
                            getString(R.string.app_name) + "reader needs Bluetooth Permission in order to enable beacon feature.");
                } else {
                    DialogHelper.showPermissionSettingsDialog(this,
                            "Bluetooth permission not granted",
                            getString(R.string.app_name) + "reader needs Bluetooth Permission in order to enable beacon feature." + getString(R.string.promote_setting_activity));
                }
            }
        }
    }
}
