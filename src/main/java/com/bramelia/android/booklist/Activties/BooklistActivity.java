/*
 * Hosts the main screens as fragments in one container tagged "current_fragment". The bottom
 * navigation and public show methods, which fragments can also call, swap those fragments through
 * replaceFragment. onCreate decodes the account from the intent, records its username with
 * Analytics and Crashlytics, and picks the first screen. It then creates the book list loader,
 * handles redirect and download extras, checks the store for an update, and shows or hides
 * navigation items from build flags and account state. Loaded lists are kept in booklistItems,
 * where openBookById searches them, and are passed on to any listener set through
 * setLibraryListener. onResume asks the loader to fetch from the server again, and onNewIntent
 * re-runs the download handling for later intents.
 */
package com.bramelia.android.booklist.Activties;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Fragments.HomeFragment;
import com.bramelia.android.booklist.Fragments.MyLibraryFragment;
import com.bramelia.android.booklist.Fragments.PromoFragment;
import com.bramelia.android.booklist.Fragments.StoreFragment;
import com.bramelia.android.booklist.Fragments.SubscriptionFragment;
import com.bramelia.android.booklist.Helpers.BooklistActions;
import com.bramelia.android.booklist.Helpers.BooklistLoader;
import com.bramelia.android.booklist.Helpers.BooklistManager;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.booklist.Services.BeaconService;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.login.Models.Account;
import com.bramelia.android.profile.ProfileFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import app.login.helper.LoginHelper;
import app.util.DialogHelper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Main host activity. It keeps the logged-in user and swaps fragments in one container. It owns
 * the book list loader, which is a BooklistManager for isBramelia builds and a BooklistLoader
 * otherwise. Results are relayed to the public callback fields when they are set.
 */
public class BooklistActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback {
    public Account user;
    public BooklistLoader booklistLoader;
    /**
     * Filled by setLibraryListener. The non-Bramelia loader passes results to this field, and the
     * Bramelia loader to the next one.
     */
    public BooklistLoader.BooklistCallback booklistCallback;
    public BooklistManager brameliaBooklistLoader;
    public BooklistManager.BooklistListener brameliaBooklistCallback;
    /**
     * Null until the first load or error. After an error with no earlier list it becomes an empty
     * list.
     */
    public ArrayList booklistItems;
    /**
     * Arms the press-back-twice exit and is reset after 1000 ms.
     */
    boolean backPressedOnce = false;
    SwitchCompat beaconSwitch;
    /**
     * Held so finishActionMode can close the mode started through startSupportActionMode.
     */
    private ActionMode actionMode;
    private FirebaseAnalytics analytics;
    private String appNameLower;
    /**
     * When non-null, each loaded list is searched for this id. It is cleared only once a match has
     * been opened, so a miss is retried on the next load.
     */
    private String pendingBookId = null;
    private BottomNavigationView bottomNavigation;
    private AppUpdateManager appUpdateManager;

    /**
     * A broadcast carrying "BEACON_TAG_BROADCAST" pins the app with startLockTask. Any other
     * broadcast unpins it, but only when lock task mode is already active.
     */
    private final BroadcastReceiver lockTaskReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("BEACON_TAG_BROADCAST") != null) {
                Log.d("BooklistActivity", "Broadcast onReceive: received");
                BooklistActivity.this.startLockTask();
            } else if (BooklistActivity.this.isInLockTaskMode()) {
                BooklistActivity.this.stopLockTask();
            }
        }
    };

    /**
     * Runs on every onCreate and reports back asynchronously. An available update sends the user
     * to the store page rather than starting an in-app update. Failures are only logged.
     */
    private void checkForAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);

        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> {
                    if (appUpdateInfo.updateAvailability()
                            == UpdateAvailability.UPDATE_AVAILABLE) {
                        openMarketPage();
                    } else {
                        Log.d("UpdateChecker", "No update available.");
                    }
                })
                .addOnFailureListener(e ->
                        Log.e("UpdateChecker", "Failed to check for update: " + e.getMessage())
                );
    }

    /**
     * The username must be numeric because the profile takes an int UID. For example, "1042" opens
     * profile 1042, while "abc" or a null username shows a toast and does not navigate.
     */
    private void openProfile() {
        if (user.username == null) {
            Toast.makeText(this, "User ID is missing. Cannot open profile.", Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle bundle = new Bundle();
        try {
            bundle.putInt("UID", Integer.parseInt(user.username));
        } catch (NumberFormatException ex) {
            Toast.makeText(this, "Invalid User ID format. Cannot open profile.", Toast.LENGTH_SHORT).show();
            return;
        }
        bundle.putString("LOGIN_KEY", user.accessToken);

        Fragment fragment = new ProfileFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment);
    }

    private void showSubscriptionFragment() {
        replaceFragment(new SubscriptionFragment());
    }

    private void showPromotionsFragment() {
        replaceFragment(new PromoFragment());
    }

    /**
     * Both redirect extras must be present. A verified user lands on the store filtered by type
     * and target, and an unverified one is sent to Home. The extras bundle is assumed non-null, as
     * onCreate already required it.
     */
    private void handleRedirect() {
        Bundle extras = getIntent().getExtras();
        String redirectType = extras.getString("redirect_type");
        String redirectTo = extras.getString("redirect_to");

        if (redirectType != null && redirectTo != null) {
            if (user.verified) {
                replaceFragment(StoreFragment.newInstanceWithType(redirectType, redirectTo));
            } else {
                replaceFragment(new HomeFragment());
            }
        }
    }

    /**
     * The extras are removed after reading, so a later call on the same intent does nothing. The
     * beacon flag takes priority over a book payload. A missing "TAG_BOOK" makes Gson return null,
     * so nothing happens. Only a payload with position 0 is acted on, and others are dropped.
     */
    private void handleBookDownloadIntent() {
        BookDownloadService.BookClickPayload pendingClick = null;
        boolean beaconConnect = false;

        if (getIntent().getExtras() != null) {
            beaconConnect = getIntent().getExtras().getBoolean("BEACON_TAG_STATE");
            String book = getIntent().getExtras().getString("TAG_BOOK");
            pendingClick = new Gson().fromJson(book, BookDownloadService.BookClickPayload.class);
            getIntent().removeExtra("BEACON_TAG_STATE");
            getIntent().removeExtra("TAG_BOOK");
        }

        if (beaconConnect) {
            openBeaconActivity();
        } else if (pendingClick != null) {
            BooklistActions actionHelper = new BooklistActions(this, user, null);
            if (pendingClick.position == 0) {
                actionHelper.handleClick(pendingClick.item, null);
            }
        }
    }

    /**
     * Passes the account on as JSON under LOGIN_EXTRA, in the same form this activity received it.
     */
    private void openBeaconActivity() {
        if (!BeaconService.hasBluetoothLe(this)) {
            DialogHelper.showMessage(this, getString(R.string.common_sorry), getString(R.string.common_notsupported));
            return;
        }
        Intent intent = new Intent(this, BeaconActivity.class);
        intent.putExtra(LoginHelper.LOGIN_EXTRA, new Gson().toJson(user));
        startActivity(intent);
    }

    /**
     * The market: URI opens the store app. If no activity can handle it, the same page is opened
     * as a web URL. NEW_TASK starts either page in its own task.
     */
    private void openMarketPage() {
        String appPackage = getPackageName();
        String marketUrl = "https://play.google.com/store/apps/details?id=" + appPackage;

        try {
            // Try to open directly in Google Play app
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackage));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If Play Store app not installed, open in browser
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(marketUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Any StoreFragment already on screen blocks the swap, even one showing a different path. On
     * the store at "new", a call with "sale" does nothing.
     */
    public void showFragmentIfNotShown(String slugPath) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("current_fragment");
        if (currentFragment instanceof StoreFragment) return;
        replaceFragment(StoreFragment.newInstanceWithPath(slugPath));
    }

    public void showCategoryFragment(String tag) {
        replaceFragment(StoreFragment.newSearchInstance(tag));
    }

    public void showHomeFragment() {
        replaceFragment(new HomeFragment());
    }

    /** The beacon zone, from the home and profile menus. */
    public void openBeaconZone() {
        if (!BeaconService.hasBluetoothLe(this)){
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this, R.style.AlertDialogCustoms);
            dialogBuilder.setTitle(getString(R.string.common_sorry)).setMessage(getString(R.string.common_notsupported)).setPositiveButton(getString(R.string.common_ok), null);
            dialogBuilder.show();
        } else{
            Intent beaconIntent = new Intent(this, BeaconActivity.class);
            beaconIntent.putExtra(LoginHelper.LOGIN_EXTRA, new Gson().toJson(user));
            startActivity(beaconIntent);
        }
    }

    public void showLibraryFragment() {
        replaceFragment(new MyLibraryFragment());
    }

    public void showStoreFragment() {
        replaceFragment(StoreFragment.newInstance());
    }

    /**
     * Any state other than NONE counts, pinned mode included.
     */
    public boolean isInLockTaskMode() {
        return ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * isKlibf builds start on the store, and all others start on Home. A re-created activity keeps
     * the screen the system gave back to it.
     */
    public void setupBottomNavigation() {
        // After re-creation the system restores the tagged fragment, so no default is committed
        // over it.
        if (getSupportFragmentManager().findFragmentByTag("current_fragment") == null) {
            if (getResources().getBoolean(R.bool.isKlibf)) {
                replaceFragment(new StoreFragment());
            } else {
                replaceFragment(new HomeFragment());
            }
        }
        bottomNavigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.navigation_home) {
                    showHomeFragment();
                    return true;
                } else if (id == R.id.navigation_mylibrary) {
                    showLibraryFragment();
                    return true;
                } else if (id == R.id.navigation_subscribe) {
                    // White-label builds and inactive accounts get promotions instead of the
                    // subscription screen.
                    if (getResources().getBoolean(R.bool.isBrameliaWhiteLabel) || !user.active) {
                        showPromotionsFragment();
                    } else {
                        showSubscriptionFragment();
                    }
                    return true;
                } else if (id == R.id.navigation_profile) {
                    openProfile();
                    return true;
                } else if (id == R.id.navigation_store) {
                    showStoreFragment();
                    return true;
                }
                // Returning false leaves an unknown item unselected.
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 11 is checked, and a failure there is just logged.
        if (requestCode == 11 && resultCode != RESULT_OK) {
            Log.e("BooklistActivity", "onActivityResult: app download failed");
        }
    }

    @Override
    public void onBackPressed() {
        // The first press arms the flag and shows a toast. A second press within 1000 ms exits.
        // For example, presses at 0 s and 0.6 s exit, while a second press at 1.2 s only arms the
        // flag again.
        if (backPressedOnce) {
            super.onBackPressed();
            finish();
            return;
        }
        backPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                backPressedOnce = false;
            }
        }, 1000);
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_activity);
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // Set user info from intent (and Analytics/Crashlytics)
        user = new Gson().fromJson(getIntent().getExtras().getString(LoginHelper.LOGIN_EXTRA), Account.class);
        Account.saveSignedIn(this, user.username);
        analytics.setUserId(user.username);
        crashlytics.setUserId(user.username);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        appNameLower = getResources().getString(R.string.app_name).toLowerCase();

        // setupBottomNavigation commits the first fragment. handleRedirect commits after it, so a
        // redirect replaces it; a re-created activity keeps its screen. Loaders are created before
        // the download intent is handled.
        setupBottomNavigation();
        initBooklistLoader();
        if (savedInstanceState == null) {
            handleRedirect();
        }
        handleBookDownloadIntent();
        checkForAppUpdate();
        // Menu items are addressed by position, so these indexes depend on the menu's order. Item
        // 2 is shown exactly when the user is verified. Item 3 is always shown, titled by whether
        // the account is active.
        if (getResources().getBoolean(R.bool.isBramelia)) {
            if (user.verified) {
                bottomNavigation.getMenu().getItem(2).setVisible(true);
            }
            if (!user.verified) {
                bottomNavigation.getMenu().getItem(2).setVisible(false);
            }
            if (user.active) {
                bottomNavigation.getMenu().getItem(3).setVisible(true);
                bottomNavigation.getMenu().getItem(3).setTitle("Subscription");
            }
            if (!user.active) {
                bottomNavigation.getMenu().getItem(3).setVisible(true);
                bottomNavigation.getMenu().getItem(3).setTitle("Promotions");
            }
        }
        // This block runs after the Bramelia one and overrides it when both flags are set. A
        // verified but inactive user has both items hidden. An active but unverified user first
        // has both hidden, then item 3 shown again.
        if (getResources().getBoolean(R.bool.isBrameliaWhiteLabel) || getResources().getBoolean(R.bool.isBrameliaButElib)) {
            if (!user.verified || !user.active) {
                bottomNavigation.getMenu().getItem(3).setVisible(false);
                bottomNavigation.getMenu().getItem(2).setVisible(false);
            }
            if (user.active) {
                bottomNavigation.getMenu().getItem(3).setVisible(true);
                bottomNavigation.getMenu().getItem(2).setVisible(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is the one read from now on, here and by the notification handling.
        setIntent(intent);

        // The extra is read from the intent just stored. Any "openStore" value opens a default
        // store screen before the download extras are handled.
        if (intent != null && getIntent().getStringExtra("openStore") != null) {
            replaceFragment(new StoreFragment());
        }
        handleBookDownloadIntent();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Accepts every item without acting on it. The bottom navigation uses its own listener in
        // setupBottomNavigation.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, so an empty result from a cancelled request is
        // ignored. The dialog texts are built by joining the app name to fixed strings.
        if (requestCode == 103) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Check if we should show request permission rationale
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    DialogHelper.showMessage(this, getString(R.string.location_permission_not_granted),getString(R.string.app_name) + getString(R.string.promote_location_permission));

                } else {
                    // User permission denial is permanent, show dialog to user that permission can only be enabled from settings.
                    DialogHelper.showPermissionSettingsDialog(this,getString(R.string.storage_permission_not_granted),getString(R.string.app_name) + getString(R.string.promote_location_permission) + getString(R.string.promote_setting_activity));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader exists after onCreate, so each resume refreshes the list from the server on
        // top of the cached copy loaded at start.
        if (getResources().getBoolean(R.bool.isBramelia)) {
            if (brameliaBooklistLoader != null) {
                brameliaBooklistLoader.fetchFromServer();
            }
        } else {
            if (booklistLoader != null) {
                booklistLoader.fetchFromServer();
            }
        }
        // The switch is restored only when a beaconSwitch has been assigned.
        if (beaconSwitch != null) {
            beaconSwitch.setChecked(BeaconService.restoreBeaconState(this));
        }
    }

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        actionMode = super.startSupportActionMode(callback);
        return actionMode;
    }

    /**
     * Exactly one of the two loaders is created, chosen by the isBramelia flag. Each starts from
     * its cache, and onResume later fetches from the server.
     */
    private void initBooklistLoader() {
        if (getResources().getBoolean(R.bool.isBramelia)) {
            // Keeps the loaded items and passes results on to the listener set in brameliaBooklistCallback
            BooklistManager.BooklistListener listener = new BooklistManager.BooklistListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinished() {
                }

                @Override
                public void onLoaded(ArrayList arrayList) {
                    if (arrayList != null) {
                        booklistItems = arrayList;
                        if (pendingBookId != null && openBookById(pendingBookId)) {
                            pendingBookId = null;
                        }
                        if (brameliaBooklistCallback != null) {
                            brameliaBooklistCallback.onLoaded(arrayList);
                        }
                    } else {
                        Log.d("BooklistActivity", "onSuccess: booklist_items is null");
                    }
                }

                @Override
                public void onError(String message) {
                    // An error keeps any earlier list. It only turns null into an empty list, so
                    // openBookById then searches nothing instead of failing early.
                    if (booklistItems == null) {
                        booklistItems = new ArrayList();
                    }
                    if (brameliaBooklistCallback != null) {
                        brameliaBooklistCallback.onError(message);
                    }
                }
            };
            brameliaBooklistLoader = new BooklistManager(this, user, listener);
            brameliaBooklistLoader.refreshFromCache();

        } else {
            // Keeps the loaded items and passes results on to the callback set in booklistCallback
            BooklistLoader.BooklistCallback callback = new BooklistLoader.BooklistCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinished() {
                }

                @Override
                public void onLoaded(ArrayList arrayList) {
                    if (arrayList != null) {
                        booklistItems = arrayList;
                        if (pendingBookId != null && openBookById(pendingBookId)) {
                            pendingBookId = null;
                        }
                        if (booklistCallback != null) {
                            booklistCallback.onLoaded(arrayList);
                        }
                    } else {
                        Log.d("BooklistActivity", "onSuccess: booklist_items is null");
                    }
                }

                @Override
                public void onError(String message) {
                    // Same rule as the Bramelia branch: an earlier list survives an error.
                    if (booklistItems == null) {
                        booklistItems = new ArrayList();
                    }
                    if (booklistCallback != null) {
                        booklistCallback.onError(message);
                    }
                }
            };
            booklistLoader = new BooklistLoader(this, user, callback);
            booklistLoader.loadFromCache();
        }

    }

    /**
     * A listener for either loader, for a fragment that wants to hear of each newly loaded library.
     */
    public abstract static class LibraryListener implements BooklistLoader.BooklistCallback, BooklistManager.BooklistListener {
        public void onError(String message) { }
        public void onStart() { }
        public void onFinished() { }
    }

    /**
     * Sets both fields so one listener works with either loader. Passing null stops forwarding,
     * and a new listener replaces the old one.
     */
    public void setLibraryListener(LibraryListener listener) {
        booklistCallback = listener;
        brameliaBooklistCallback = listener;
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    public void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The fixed tag is what showFragmentIfNotShown and setupBottomNavigation look up to find
        // the current screen.
        transaction.replace(R.id.booklist_activity_content, fragment, "current_fragment");
        transaction.setReorderingAllowed(true);
        transaction.commit();
    }

    /**
     * The first book whose id matches, ignoring case, is opened, so "AB12" matches "ab12". Returns
     * false when nothing is loaded yet or no book matches.
     */
    public boolean openBookById(String bookId) {
        if (booklistItems == null) {
            return false;
        }
        BooklistActions bookAction = new BooklistActions(this, user, null);

        Iterator<BooklistItem> iterator = booklistItems.iterator();
        while (iterator.hasNext()) {
            BooklistItem booklistItem = iterator.next();
            if (booklistItem.getBookId().equalsIgnoreCase(bookId)) {
                bookAction.openBookInfo(booklistItem, null);
                return true;
            }
        }
        return false;
    }

    public void applyToolbarBackground(Toolbar toolbar) {
        // The gradient is applied only when the app_name string equals one fixed name, and the
        // toolbar is left alone otherwise.
        if (getResources().getString(R.string.app_name).equals("PIDL")) {
            @SuppressLint("UseCompatLoadingForDrawables") Drawable background = getResources().getDrawable(R.drawable.grad1);
            toolbar.setBackground(background);
        }
    }
}
