/*
 * Exercises the profile tab of BooklistActivity against a StubServer. Setup signs in account 101
 * and empties the ProfileDatabase; each open builds a new BooklistActivity with that account,
 * switches the bottom navigation to the profile tab and waits for ProfileFragment under the tag
 * current_fragment. Tests read the shown texts, list counts and chart drawing, observe whether the
 * network was used through ShadowLog messages, and age the cached profile through ProfileDao to
 * cross the refresh limit. The offline tests combine the server's offline switch with a cached or
 * empty database; the last two tests cover the picture chooser's camera entry and the toolbar
 * menu.
 */
package com.bramelia.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.BeaconActivity;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Helpers.ReviewManager;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.login.Activities.LoginActivity;
import com.bramelia.android.login.Models.Account;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import app.login.helper.LoginHelper;
import models.ProfileResponse;
import stubs.server.StubServer;
import testsupport.AppTest;

/**
 * The profile tab of BooklistActivity against the server stand-in: what it shows, its
 * three-minute cache, the offline states and its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * The signed-in account 101, passed to every opened activity and to ReviewManager.
     */
    private Account user;

    @Before
    public void signIn() throws Exception {
        server = AppTest.server();
        user = AppTest.signIn(app, "aina", "garden42");
        // the database is a singleton that outlives each test's application
        inBackground(() -> {
            // Removes profiles cached by earlier tests, so the first open in each test has to
            // fetch from the server.
            ProfileDatabase.getInstance(app).clearAllTables();
            return null;
        });
    }

    private BooklistActivity openProfile() {
        // Each call is a fresh activity and fragment, so each open decides anew between the cache
        // and the network.
        BooklistActivity activity = Robolectric.buildActivity(BooklistActivity.class,
                AppTest.withUser(new Intent(app, BooklistActivity.class), user)).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_profile);
        AppTest.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("current_fragment") instanceof ProfileFragment);
        return activity;
    }

    private static String text(BooklistActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int items(BooklistActivity activity, int id) {
        // Counts the adapter's items, including rows not laid out; row() instead reads a laid-out
        // child view, so its position must be among the rows on screen.
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    private static String row(BooklistActivity activity, int listId, int position, int id) {
        return ((TextView) ((RecyclerView) activity.findViewById(listId)).getChildAt(position).findViewById(id)).getText().toString();
    }

    /** Runs on a background thread, as Room wants, and waits for it. */
    private static <T> T inBackground(Callable<T> work) throws Exception {
        // Uses a new single-thread executor per call; get() blocks until done and rethrows a
        // failure wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /** Makes the cached profile look fetched four minutes ago. */
    private void ageCache() throws Exception {
        ProfileDao dao = ProfileDatabase.getInstance(app).profileDao();
        inBackground(() -> {
            // Expects a cached row for account 101; a null result makes the next line throw, so
            // call this only after a profile has been fetched.
            ProfileResponse cached = dao.findProfile(101, new Date(0));
            // 4 × 60 × 1000 = 240000 ms back, one minute past the three-minute limit.
            cached.setLastRefresh(new Date(System.currentTimeMillis() - 4 * 60 * 1000));
            dao.upsertProfile(cached);
            return null;
        });
    }

    @Test
    public void profileShowsTheAccountsReadingFromTheServer() {
        BooklistActivity activity = openProfile();
        // The name shows only after the fetch completes, so the other views are read after this
        // wait.
        AppTest.waitUntil(() -> text(activity, R.id.nameTextView).equals("Aina Rahman"));

        assertEquals("aina", text(activity, R.id.usernameTextView));
        assertEquals("4", text(activity, R.id.todayValueTextView));
        assertEquals("52", text(activity, R.id.monthDaysValueTextView));
        assertEquals("310", text(activity, R.id.lifetimeValueTextView));
        assertEquals("Keen Reader", text(activity, R.id.badgeTextView));
        assertEquals(2, items(activity, R.id.booksRecyclerView));
        assertEquals("33%", row(activity, R.id.booksRecyclerView, 1, R.id.profileBookPercentageTextView));
        assertEquals(1, items(activity, R.id.reviewsRecyclerView));
        assertEquals("Bright pages", row(activity, R.id.reviewsRecyclerView, 0, R.id.bookReviewTitleTextView));

        // the chart draws one bar per week, the second week's the tallest, over the week numbers in grey
        List<Float> bars = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // A Canvas that draws nothing: drawRect records each bar's height as bottom minus top, and
        // drawText keeps only grey labels.
        activity.findViewById(R.id.chart).draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                bars.add(bottom - top);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (paint.getColor() == Color.GRAY) labels.add(text);
            }
        });
        assertEquals(4, bars.size());
        assertEquals(Collections.max(bars), bars.get(1));
        assertEquals(Arrays.asList("48", "49", "50", "51"), labels);

        // The profile picture loads asynchronously, after the text.
        AppTest.waitUntil(() -> ((ImageView) activity.findViewById(R.id.profileCircleImageView)).getDrawable() != null);
    }

    private static boolean logged(String message) {
        // Prefix match over every log captured so far; entries stay until ShadowLog.clear() is
        // called.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(message));
    }

    @Test
    public void profileIsFetchedAgainOnlyOnceTheCacheIsThreeMinutesOld() throws Exception {
        BooklistActivity first = openProfile();
        // Waiting here makes sure the first fetch has cached a profile holding one review.
        AppTest.waitUntil(() -> items(first, R.id.reviewsRecyclerView) == 1);
        BooklistItem book = new BooklistItem(app, user, new JSONObject().put("book_id", "1004").put("title", "Numbers Workbook"));
        ReviewManager reviews = new ReviewManager(app, user, book);
        boolean[] sent = {false};
        // sent is set from the callback's own-review flag; onError fails the test.
        reviews.setCallback(new ReviewManager.ReviewCallback() {
            public void onReviews(ArrayList list, int total, float average, boolean own) { sent[0] = own; }
            public void onError(String error) { throw new AssertionError(error); }
        });
        reviews.sendReview(4, "Good sums", "Clear pages.");
        AppTest.waitUntil(() -> sent[0]);

        // Reopened within three minutes: the log shows no network fetch and the list still has one
        // review, although the server now holds two.
        BooklistActivity cached = openProfile();
        AppTest.waitUntil(() -> logged("NOT fetching from network"));
        AppTest.waitUntil(() -> text(cached, R.id.nameTextView).equals("Aina Rahman"));
        assertEquals(1, items(cached, R.id.reviewsRecyclerView));

        ageCache();
        BooklistActivity fetched = openProfile();
        // After ageing, the reopen fetches again and sees both reviews.
        AppTest.waitUntil(() -> items(fetched, R.id.reviewsRecyclerView) == 2);
    }

    @Test
    public void offlineShowsTheCachedProfileOrAsksForTheInternet() throws Exception {
        String required = app.getString(R.string.internet_required);
        server.setOffline(true);
        // Offline with an empty cache, both empty-state views ask for the internet.
        BooklistActivity none = openProfile();
        AppTest.waitUntil(() -> logged("Fetching profile from network failed!"));
        assertEquals(required, text(none, R.id.readingProgressEmptyTV));
        assertEquals(required, text(none, R.id.bookReviewsEmptyTV));

        server.setOffline(false);
        BooklistActivity online = openProfile();
        AppTest.waitUntil(() -> text(online, R.id.nameTextView).equals("Aina Rahman"));
        server.setOffline(true);
        ageCache();
        // Clears the first failure message so the next wait sees only the new one.
        ShadowLog.clear();
        BooklistActivity offline = openProfile();
        AppTest.waitUntil(() -> logged("Fetching profile from network failed!"));
        // The fetch failed, yet the aged cached profile is still shown.
        assertEquals("Aina Rahman", text(offline, R.id.nameTextView));
        assertEquals(2, items(offline, R.id.booksRecyclerView));
    }

    @Test
    public void cameraEntryOfThePictureChooserWritesThroughTheAppsProvider() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers a camera app for ACTION_IMAGE_CAPTURE so the chooser gets a camera entry.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // the provider as the manifest declares it (Robolectric starts none)
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider("com.bramelia.android.fileprovider", PackageManager.GET_META_DATA));
        BooklistActivity activity = openProfile();
        AppTest.waitUntil(() -> text(activity, R.id.nameTextView).equals("Aina Rahman"));

        activity.findViewById(R.id.profileCircleImageView).performClick();
        // The capture intent is the chooser's first initial intent and must grant write access to
        // its URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // the camera app writes the picture where the URI points
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // Writing two bytes through the EXTRA_OUTPUT URI only succeeds if the provider
            // resolves it to a writable file.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8});
        }
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void menuReachesTheZoneSignOutDeactivationPrivacyPolicyAndVersion() {
        BooklistActivity activity = openProfile();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.app_version, 0);
        // Only the version dialog's message is checked; it is left open.
        assertEquals("V 1.0 (1)", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());

        // Bluetooth LE is reported as present before the zone item is pressed; the started
        // BeaconActivity carries the account JSON with id 101.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        toolbar.getMenu().performIdentifierAction(R.id.booklist_home_menu_beacon, 0);
        Intent zone = shadowOf(activity).getNextStartedActivity();
        assertEquals(BeaconActivity.class.getName(), zone.getComponent().getClassName());
        assertTrue(zone.getStringExtra(LoginHelper.LOGIN_EXTRA).contains("\"101\""));

        toolbar.getMenu().performIdentifierAction(R.id.profile_pp, 0);
        assertEquals("https://bookstore.example/privacy-policy", shadowOf(activity).getNextStartedActivity().getDataString());

        toolbar.getMenu().performIdentifierAction(R.id.profile_deactivate, 0);
        // The deactivation dialog is only checked for its title, not confirmed.
        assertEquals(app.getString(R.string.login_deactivate_title),
                ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        toolbar.getMenu().performIdentifierAction(R.id.profile_item_logout, 0);
        // Confirming the logout dialog and idling the main looper lets its click run, after which
        // LoginActivity is started.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
