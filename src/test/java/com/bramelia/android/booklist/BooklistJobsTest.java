/*
 * Drives the real BooklistActivity and the screens it opens under Robolectric, against the test
 * server returned by AppTest.server(), with one account signed in before each test. Each test
 * builds the home screen through the static booklist helper, which waits until the book list has
 * loaded, and then moves between tabs through the bottom navigation. From there it works the home
 * cache and refresh, promotions, search, the library pager, book info and reviews. Helpers at the
 * end find books, pager pages, bound rows and dialog text, so the assertions read what a user
 * would see on screen. Persisted state such as book status and sort order is set through the app's
 * own static helpers.
 */
package com.bramelia.android.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.BeaconActivity;
import com.bramelia.android.booklist.Activties.BookIistInfoActivity;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Activties.ReviewActivity;
import com.bramelia.android.booklist.Fragments.MyLibraryFragment;
import com.bramelia.android.booklist.Fragments.MyLibraryFragment2;
import com.bramelia.android.booklist.Helpers.BooklistActions;
import com.bramelia.android.booklist.Helpers.BooklistLoader;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.login.Models.Account;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import adapter.BookListAdapter;
import app.util.FileUtils;
import stubs.server.StubServer;
import testsupport.AppTest;

/** Home, search, library, book info and reviews on the real BooklistActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BooklistJobsTest {
    /**
     * Application context, shared by the sign-in, the status helpers and the broadcasts below.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Fetched again in setUp for each test, so offline and data changes made here go to the server
     * this test uses.
     */
    private StubServer server;
    /**
     * Session from AppTest.signIn, passed into every BooklistActions and every intent built by the
     * helpers below.
     */
    private Account aina;

    @Before
    public void setUp() {
        server = AppTest.server();
        aina = AppTest.signIn(app, "aina", "garden42");
    }

    @Test
    public void homeLoadsCacheThenServerShowsRecentAndRefreshes() throws Exception {
        booklist(aina);
        // The list cache sits two levels down: an MD5-named folder for the id "101" (the id that
        // also appears in the store URLs), then an MD5 of "101_booklist.JSON". Checking it exists
        // proves the first load wrote it.
        File cache = new File(FileUtils.getExternalDataDir(app), FileUtils.md5("101") + "/" + FileUtils.md5("101_booklist.JSON"));
        assertTrue(cache.exists());
        // With the server offline, a new screen can only get its six books from the cache just
        // written.
        server.setOffline(true);
        assertEquals(6, booklist(aina).get().booklistItems.size());
        server.setOffline(false);

        ActivityController<BooklistActivity> home = booklist(aina);
        // Status 2 marks book 1004 as downloaded, so the click below takes the downloaded-book
        // path rather than the download path.
        BookDownloadService.setBookStatus(app, 2, aina.username, "1004");
        new BooklistActions(home.get(), aina, null).handleClick(book(home.get(), "1004"), null);
        // Pause and resume let the home screen rebuild its recent list. The one book just opened
        // must show, and the empty placeholder must hide.
        home.pause().resume();
        RecyclerView recent = home.get().findViewById(R.id.booklist_home_fragment_recyvlerView_recent);
        assertEquals(1, recent.getAdapter().getItemCount());
        assertEquals(View.GONE, home.get().findViewById(R.id.booklist_home_fragment_layout_emptyRecent).getVisibility());

        // Deleting the cache first means the waitUntil at the end passes only if the refresh
        // really fetched and wrote the list again.
        assertTrue(cache.delete());
        SwipeRefreshLayout pull = home.get().findViewById(R.id.home_sl);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection lets the test call onRefresh just as a finished pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        AppTest.waitUntil(cache::exists);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void promotionsShowTheFeedsFirstImage() throws Exception {
        // Promotions live on the subscribe tab, so the test moves there before looking for the
        // image.
        BooklistActivity a = booklist(aina).get();
        nav(a, R.id.navigation_subscribe);
        ImageView promo = a.findViewById(R.id.booklist_promo_image);
        // Picasso hands over its decoded images in batches, on a delay of the (Robolectric) clock
        AppTest.waitUntil(() -> {
            // Each pass advances the Robolectric main looper by 250 ms of virtual time, so delayed
            // image delivery can run. Real time is not waited on here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return promo.getDrawable() != null;
        });
        // The expected pixel is fully opaque (alpha 0xff), with the low 24 bits taken from the
        // hash code of the first promotion's image path. So the check passes only if that image,
        // not a later one, was decoded into the view.
        int first = 0xff000000 | ("/uploads/promo-reading-month.jpg".hashCode() & 0xffffff);
        assertEquals(first, ((BitmapDrawable) promo.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void promotionsWithAnEmptyOrFailedFeedShowNothing() throws Exception {
        BooklistActivity a = booklist(aina).get();
        // Reads the server's data file, whose path is relative to the working directory, and
        // writes a copy with an empty "promos" array to a temporary file.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")))).getAsJsonObject();
        data.add("promos", new JsonArray());
        File empty = File.createTempFile("data", ".json");
        Files.write(empty.toPath(), data.toString().getBytes());
        // The property points the server's data at the copy. It is cleared in finally, so later
        // tests get the normal data even if a step here throws.
        System.setProperty("stub.server.data", empty.getPath());
        try {
            // reset makes the server pick up the file named by the property.
            server.reset();
            nav(a, R.id.navigation_subscribe);
            // idleFor waits in real time, so the promotion request has time to reach the server
            // and come back empty.
            idleFor(1500);
            // The second visit to the tab meets a server that does not answer, covering the failed
            // feed after the empty one.
            server.setOffline(true);
            nav(a, R.id.navigation_home);
            nav(a, R.id.navigation_subscribe);
            idleFor(1500);
        } finally {
            System.clearProperty("stub.server.data");
        }
        assertNull(((ImageView) a.findViewById(R.id.booklist_promo_image)).getDrawable());
    }

    @Test
    public void aNewIntentKeepsTheScreenAndOpensTheBeaconScreenItAsksFor() {
        // Bluetooth LE is reported as present before the screen is built, for the beacon screen
        // this test expects to open.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityController<BooklistActivity> c = booklist(aina);
        nav(c.get(), R.id.navigation_mylibrary);
        c.newIntent(new Intent(app, BooklistActivity.class).putExtra("BEACON_TAG_STATE", true));
        // The condition is true at once, so waitUntil returns after its first check.
        AppTest.waitUntil(() -> true);
        // The new intent must leave the library tab in place rather than rebuild the home tab.
        assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("current_fragment") instanceof MyLibraryFragment);
        Intent next;
        // Earlier starts may sit in the queue ahead of it. The loop skips every started intent
        // until one names BeaconActivity. An empty queue yields null, which ends the loop and
        // fails the assertNotNull.
        do {
            next = shadowOf(c.get()).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(BeaconActivity.class.getName())));
        assertNotNull(next);
    }

    @Test
    public void recreatedLibraryKeepsItsTabAndClosesTheAddDialog() {
        ActivityController<BooklistActivity> c = booklist(aina);
        nav(c.get(), R.id.navigation_mylibrary);
        MyLibraryFragment library = (MyLibraryFragment) c.get().getSupportFragmentManager().findFragmentByTag("current_fragment");
        ((ViewPager) library.requireView().findViewById(R.id.booklist_mylibrary_viewpager)).setCurrentItem(1);
        AppTest.waitUntil(() -> true);
        // The add button on tab 1 opens a dialog fragment that carries the empty tag.
        page(library, 1).requireView().findViewById(R.id.booklist_mylibrary_viewpager_fragment_fab).performClick();
        AppTest.waitUntil(() -> true);
        c.recreate();
        AppTest.waitUntil(() -> true);
        assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("current_fragment") instanceof MyLibraryFragment);
        // After recreate the library tab is restored, but no fragment with the empty tag may
        // remain.
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void searchSuggestsByTitleOrAuthorOpensInfoAndSubmitsToStore() {
        BooklistActivity a = booklist(aina).get();
        SearchView search = (SearchView) toolbar(a).getMenu().findItem(R.id.booklist_home_menu_search).getActionView();
        search.setQuery("wong", false);
        // The query "wong" matches only one book through its author, and "garden" below matches
        // only one through its title. Each gives exactly one suggestion row.
        assertEquals(1, search.getSuggestionsAdapter().getCount());
        pick(search, 0);
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(BookIistInfoActivity.class.getName(), info.getComponent().getClassName());
        // The info screen gets the chosen book as Gson JSON under BOOKLIST_TAG_BOOKLIST_ITEM.
        // Decoding it proves suggestion row 0 was book 1003.
        assertEquals("1003", new Gson().fromJson(info.getStringExtra("BOOKLIST_TAG_BOOKLIST_ITEM"), BooklistItem.class).getBookId());
        search.setQuery("garden", false);
        assertEquals(1, search.getSuggestionsAdapter().getCount());

        // Passing true submits the query. That should move to the store tab and load a search URL
        // for id 101 that ends with the query text.
        search.setQuery("Numbers", true);
        AppTest.waitUntil(() -> true);
        String url = shadowOf((android.webkit.WebView) a.findViewById(R.id.booklist_store_fragment_webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://bookstore.example/loginapi/msearch/101/") && url.endsWith("/Numbers"));
    }

    @Test
    public void libraryTabsCustomListAndSort() {
        BooklistActivity a = booklist(aina).get();
        nav(a, R.id.navigation_mylibrary);
        MyLibraryFragment library = (MyLibraryFragment) a.getSupportFragmentManager().findFragmentByTag("current_fragment");
        ViewPager pager = library.requireView().findViewById(R.id.booklist_mylibrary_viewpager);
        // Tab 1 of the library pager is titled "On this device". Tab 0 lists all six books in the
        // order the assertion below gives.
        assertEquals("On this device", pager.getAdapter().getPageTitle(1));
        assertEquals(List.of("The Little Garden", "River Stories", "Shapes and Colours", "Numbers Workbook", "Science Notes", "Bedtime Tales"),
                titles(page(library, 0)));

        pager.setCurrentItem(1);
        AppTest.waitUntil(() -> true);
        View add = page(library, 1).requireView().findViewById(R.id.booklist_mylibrary_viewpager_fragment_fab);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        AppTest.waitUntil(() -> true);
        // The add dialog is looked up by its empty tag. Its root view is itself a SearchView,
        // whose suggestions start as all six books.
        SearchView addSearch = (SearchView) a.getSupportFragmentManager().findFragmentByTag("").requireView();
        assertEquals(6, addSearch.getSuggestionsAdapter().getCount());
        addSearch.setQuery("river", false);
        // Picking "River Stories" adds it to tab 1, which then holds only that book.
        pick(addSearch, 0);
        AppTest.waitUntil(() -> true);
        assertEquals(List.of("River Stories"), titles(page(library, 1)));

        // The sort menu item is run through the toolbar menu, as a tap on it would do.
        toolbar(a).getMenu().performIdentifierAction(R.id.common_sort_menu_sortby_author, 0);
        AppTest.waitUntil(() -> true);
        // Sorting by author is saved as order 3 for this user, and tab 0 is re-sorted by author.
        assertEquals(3, BooklistLoader.getSortOrder(a, aina.username));
        assertEquals(List.of("Bedtime Tales", "River Stories", "Shapes and Colours", "Science Notes", "Numbers Workbook", "The Little Garden"),
                titles(page(library, 0)));

        MyLibraryFragment2 shown = page(library, 0);
        a.booklistLoader.refresh();
        // refresh on the screen's loader replaces the pager's page fragments. The wait ends once
        // the page captured before refresh is gone from the child fragment manager.
        AppTest.waitUntil(() -> !library.getChildFragmentManager().getFragments().contains(shown));

        nav(a, R.id.navigation_home);
        nav(a, R.id.navigation_mylibrary);
        MyLibraryFragment again = (MyLibraryFragment) a.getSupportFragmentManager().findFragmentByTag("current_fragment");
        // A fresh library fragment, after leaving the tab and coming back, still shows the one
        // book added to tab 1.
        assertEquals(List.of("River Stories"), titles(page(again, 1)));
    }

    @Test
    public void libraryFilterHoldsAfterAnAction() {
        BooklistActivity a = booklist(aina).get();
        BooklistItem workbook = book(a, "1004");
        // A directory is made at the book file's own path, and the book gets status 2. With both,
        // the downloaded filter keeps 1004 and no other book, as the assertion below shows.
        workbook.getBookFile().getParentFile().mkdirs();
        assertTrue(new File(workbook.getBookFile().getPath()).mkdir());
        BookDownloadService.setBookStatus(app, 2, aina.username, "1004");
        nav(a, R.id.navigation_mylibrary);
        toolbar(a).getMenu().performIdentifierAction(R.id.common_sort_menu_filterby_downloaded, 0);
        AppTest.waitUntil(() -> true);
        MyLibraryFragment library = (MyLibraryFragment) a.getSupportFragmentManager().findFragmentByTag("current_fragment");
        MyLibraryFragment2 page = page(library, 0);
        assertEquals(List.of("Numbers Workbook"), titles(page));
        RecyclerView grid = page.requireView().findViewById(R.id.booklist_mylibrary_viewpager_fragment_recyclerview);
        BookListAdapter.BookViewHolder row = bound(grid, 0);
        // Tapping the one remaining row runs the downloaded-book action. The list must stay
        // filtered afterward instead of falling back to all books.
        row.container.performClick();
        assertEquals(List.of("Numbers Workbook"), titles(page));
    }

    @Test
    public void bookInfoShowsDetailsReviewsStatusButtonAndOptions() {
        BooklistActivity a = booklist(aina).get();
        BookIistInfoActivity info = openInfo(a, "1003");
        assertEquals("Shapes and Colours", text(info, R.id.booklist_info_activity_textview_title));
        assertEquals("Lina Wong", text(info, R.id.booklist_info_activity_textview_author));
        assertEquals("A picture book of shapes, one shape on each page.", text(info, R.id.booklist_info_activity_textView_synopsis).trim());
        // Book 1003 has no status set here, so the main button offers Download, and the add-review
        // button stays hidden.
        assertEquals("Download", text(info, R.id.booklist_info_activity_button_getbook));
        assertEquals("(1 Reviews)", text(info, R.id.booklist_info_activity_textview_rating));
        assertEquals(5f, ((RatingBar) info.findViewById(R.id.booklist_info_activity_ratingbar)).getRating(), 0f);
        assertEquals(View.GONE, info.findViewById(R.id.booklist_info_activity_Imagebutton_addreview).getVisibility());

        // The options icon opens a popup menu, read back through popupItems.
        info.findViewById(R.id.booklist_info_activity_imageview_options).performClick();
        assertEquals(List.of("Write a review", "Share"), popupItems());

        // Download starts BookDownloadService and closes the info screen.
        info.findViewById(R.id.booklist_info_activity_button_getbook).performClick();
        assertEquals(BookDownloadService.class.getName(), shadowOf(info).getNextStartedService().getComponent().getClassName());
        assertTrue(info.isFinishing());
    }

    @Test
    public void bookInfoButtonFollowsStatus() {
        BooklistActivity a = booklist(aina).get();
        // Status 2 before opening shows Read, and the add-review button is visible.
        BookDownloadService.setBookStatus(app, 2, aina.username, "1002");
        BookIistInfoActivity info = openInfo(a, "1002");
        assertEquals("Read", text(info, R.id.booklist_info_activity_button_getbook));
        assertEquals(View.VISIBLE, info.findViewById(R.id.booklist_info_activity_Imagebutton_addreview).getVisibility());
        // The app learns of the new status only through this broadcast. After status 1 is sent,
        // the button must change to Cancel.
        BookDownloadService.setBookStatus(app, 1, aina.username, "1002");
        app.sendBroadcast(new Intent("com.bramelia.android.Book_Download_Service").setPackage(app.getPackageName()));
        AppTest.waitUntil(() -> true);
        assertEquals("Cancel", text(info, R.id.booklist_info_activity_button_getbook));

        // Opening with the review flag set to true gives an info screen with its main button
        // hidden.
        new BooklistActions(a, aina, null).openBookInfoForReview(book(a, "1002"), true);
        BookIistInfoActivity readOnly = info(shadowOf(a).getNextStartedActivity());
        assertEquals(View.GONE, readOnly.findViewById(R.id.booklist_info_activity_button_getbook).getVisibility());
    }

    @Test
    public void reviewIsPostedShownAndRefusedTheSecondTime() {
        BooklistActivity a = booklist(aina).get();
        BookIistInfoActivity info = openInfo(a, "1001");
        assertEquals("(1 Reviews)", text(info, R.id.booklist_info_activity_textview_rating));
        info.findViewById(R.id.booklist_info_activity_Imagebutton_addreview).performClick();
        // The form is started for a result. The same intent is kept, so the result can be handed
        // back to the info screen, and so it can open the second form below.
        Intent write = shadowOf(info).getNextStartedActivityForResult().intent;
        ReviewActivity review = reviewForm(write);
        ((RatingBar) review.findViewById(R.id.booklist_review_ratingbar)).setRating(4);
        ((TextView) review.findViewById(R.id.booklist_review_titleTextview)).setText("Patient");
        ((TextView) review.findViewById(R.id.booklist_review_detailsTextview)).setText("A calm story about waiting.");
        assertEquals("Submit", toolbar(review).getMenu().findItem(R.id.login_newuser_submit).getTitle().toString());
        // Submit is run from the toolbar menu, and the form finishes with RESULT_OK only after the
        // server accepts the review.
        toolbar(review).getMenu().performIdentifierAction(R.id.login_newuser_submit, 0);
        AppTest.waitUntil(review::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());

        // Handing the OK result back makes the info screen load reviews again. The count goes from
        // 1 to 2.
        shadowOf(info).receiveResult(write, Activity.RESULT_OK, null);
        AppTest.waitUntil(() -> "(2 Reviews)".equals(text(info, R.id.booklist_info_activity_textview_rating)));
        RecyclerView reviews = info.findViewById(R.id.booklist_info_activity_recyclerview);
        // A holder is created and bound by hand for position 0, which must hold the review just
        // posted.
        RecyclerView.ViewHolder own = reviews.getAdapter().createViewHolder(reviews, 0);
        reviews.getAdapter().bindViewHolder(own, 0);
        assertEquals("Patient", ((TextView) own.itemView.findViewById(R.id.booklist_review_item_titleTextview)).getText().toString());

        // A form opened again for a book already reviewed closes by itself and shows the refusal
        // toast.
        ReviewActivity second = Robolectric.buildActivity(ReviewActivity.class, write).setup().get();
        AppTest.waitUntil(second::isFinishing);
        assertEquals("You have already reviewed this book.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewFormIncompleteOrRefusedByTheServer() {
        BooklistActivity a = booklist(aina).get();
        BooklistActions actions = new BooklistActions(a, aina, null);
        actions.openReview(book(a, "1002"), false, false);
        Intent write = shadowOf(a).getNextStartedActivity();
        // Both forms are opened before either one submits. Each starts empty, so neither can know
        // in advance that the other will post.
        ReviewActivity first = reviewForm(write), second = reviewForm(write);
        toolbar(first).getMenu().performIdentifierAction(R.id.login_newuser_submit, 0);
        // Submitting the empty form shows a dialog instead of sending anything.
        assertEquals("Rating, Title and Comment cannot be empty.", dialogMessage());

        for (ReviewActivity r : new ReviewActivity[]{first, second}) {
            ((RatingBar) r.findViewById(R.id.booklist_review_ratingbar)).setRating(3);
            ((TextView) r.findViewById(R.id.booklist_review_titleTextview)).setText("Flowing");
            ((TextView) r.findViewById(R.id.booklist_review_detailsTextview)).setText("Three good stories.");
            toolbar(r).getMenu().performIdentifierAction(R.id.login_newuser_submit, 0);
            // The wait ends when the form finishes, or when the latest dialog is no longer a
            // progress dialog, meaning the server's reply has been shown.
            AppTest.waitUntil(() -> r.isFinishing() || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        }
        // The first form's post succeeds. The second form gets the server's refusal in a dialog
        // and stays open.
        assertFalse(second.isFinishing());
        assertEquals("You have already reviewed this book.", dialogMessage());
    }

    /**
     * Waits on the wall clock, unlike the looper stepping above, giving background requests real
     * time to complete.
     */
    private static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        AppTest.waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Builds and fully sets up the home screen for the given account, then waits until its book
     * list is non-empty. It is static and package-visible so WebStoreTest can use it too.
     */
    static ActivityController<BooklistActivity> booklist(Account user) {
        Intent intent = AppTest.withUser(new Intent(RuntimeEnvironment.getApplication(), BooklistActivity.class), user);
        ActivityController<BooklistActivity> c = Robolectric.buildActivity(BooklistActivity.class, intent).setup();
        AppTest.waitUntil(() -> c.get().booklistItems != null && !c.get().booklistItems.isEmpty());
        return c;
    }

    /**
     * Linear search of the screen's loaded books by id. A missing id fails the test with an
     * AssertionError.
     */
    static BooklistItem book(BooklistActivity a, String id) {
        for (Object b : a.booklistItems) {
            if (((BooklistItem) b).getBookId().equals(id)) return (BooklistItem) b;
        }
        throw new AssertionError("no book " + id);
    }

    /**
     * Selects a bottom-navigation item as a tap would, then lets the tab switch settle.
     */
    private static void nav(BooklistActivity a, int item) {
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        AppTest.waitUntil(() -> true);
    }

    private static Toolbar toolbar(Activity a) {
        return a.findViewById(R.id.toolbar);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the book's info screen as the lists' "about" does. */
    private BookIistInfoActivity openInfo(BooklistActivity a, String id) {
        new BooklistActions(a, aina, null).openBookInfo(book(a, id), null);
        // The started intent is taken from the booklist activity's queue and used to build the
        // info screen.
        return info(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Builds the info screen from the given intent. The wait ends once its review list has an
     * adapter, so the review checks above see loaded data.
     */
    private static BookIistInfoActivity info(Intent intent) {
        BookIistInfoActivity info = Robolectric.buildActivity(BookIistInfoActivity.class, intent).setup().get();
        AppTest.waitUntil(() -> ((RecyclerView) info.findViewById(R.id.booklist_info_activity_recyclerview)).getAdapter() != null);
        return info;
    }

    private static ReviewActivity reviewForm(Intent intent) {
        // Waits until the form's rating bar can be found before the test fills in fields.
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
        AppTest.waitUntil(() -> review.findViewById(R.id.booklist_review_ratingbar) != null);
        return review;
    }

    private static String dialogMessage() {
        // Reads the message text of the latest dialog. It throws if no dialog has been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The titles of the shown popup menu's items. */
    private static List<String> popupItems() {
        // The popup's content is a ListView whose adapter items are MenuItems, so titles come from
        // the menu entries.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        return items;
    }

    /** Taps suggestion row i of a search view, as the user picks it. */
    private static void pick(SearchView search, int i) {
        // getView with no view to reuse builds a new suggestion row. Clicking its root runs the
        // row's click handler directly.
        search.getSuggestionsAdapter().getView(i, null, search).findViewById(R.id.search_item_layout_root).performClick();
    }

    /**
     * Pages are told apart by the FRAGMENT_TAG_NUMBER argument. Pages without a view are skipped,
     * so only a live page is returned, and none found fails the test.
     */
    private static MyLibraryFragment2 page(MyLibraryFragment library, int tab) {
        for (Fragment f : library.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("FRAGMENT_TAG_NUMBER") == tab && f.getView() != null) return (MyLibraryFragment2) f;
        }
        throw new AssertionError("no page " + tab);
    }

    /**
     * Creates and binds a fresh holder for position i, outside of layout. The row's text can then
     * be read even if the grid never laid it out.
     */
    private static BookListAdapter.BookViewHolder bound(RecyclerView grid, int i) {
        BookListAdapter adapter = (BookListAdapter) grid.getAdapter();
        BookListAdapter.BookViewHolder row = adapter.onCreateViewHolder(grid, 0);
        adapter.onBindViewHolder(row, i);
        return row;
    }

    private static List<String> titles(MyLibraryFragment2 page) {
        RecyclerView grid = page.requireView().findViewById(R.id.booklist_mylibrary_viewpager_fragment_recyclerview);
        List<String> titles = new ArrayList<>();
        // Every position is bound in turn, so the list follows the adapter's order, which is the
        // order shown.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) titles.add(bound(grid, i).titleView.getText().toString());
        return titles;
    }
}
