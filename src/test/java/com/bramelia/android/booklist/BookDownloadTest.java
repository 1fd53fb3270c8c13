/*
 * Drives downloads through BookDownloadService and opening downloaded books through
 * BooklistActions, with accounts signed in against the test server. A tap starts the service from
 * the list screen; tap() builds that service and pauses its worker looper so the test can read the
 * queued state before letting the download run. Status is read per username and book id: 0 before
 * or after a failed or cancelled download, 1 while queued, 2 when complete. Broadcasts of the
 * download action and the notification posted under the book's numeric id are checked alongside.
 * The open tests set status 2 directly and check which screen starts and the per-user recent list.
 */
package com.bramelia.android.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bramelia.android.audio.Activity.AudioBookChapListActivity;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Helpers.BooklistActions;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.login.Activities.LoginActivity;
import com.bramelia.android.login.Models.Account;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Activities.ReadingPdfActivity;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;
import testsupport.AppTest;

/** Downloading a book through BookDownloadService against the server stand-in, and opening it by type. */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {
    /**
     * Action of the broadcasts the service sends on each status change; broadcasts() counts them.
     */
    private static final String DOWNLOAD = "com.bramelia.android.Book_Download_Service";
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        server = AppTest.server();
    }

    @Test
    public void downloadProtectedPdfGoesZeroOneTwoWithKeyBroadcastAndNotification() throws Exception {
        Account aina = AppTest.signIn(app, "aina", "garden42");
        BooklistActivity a = BooklistJobsTest.booklist(aina).get();
        BooklistItem notes = BooklistJobsTest.book(a, "1005");
        assertEquals(0, status(aina, "1005"));
        // The tap alone moves status to 1, sends one broadcast and posts the downloading notice;
        // the worker is still paused.
        Looper worker = tap(a, aina, notes);
        assertEquals(1, status(aina, "1005"));
        assertEquals(1, broadcasts());
        assertEquals("Downloading…", notice(1005));

        // Running the worker performs the download, which sends the second broadcast and the
        // completion notice.
        shadowOf(worker).idle();
        AppTest.waitUntil(() -> true);
        assertEquals(2, status(aina, "1005"));
        assertEquals(2, broadcasts());
        assertEquals("Download complete. Ready to read.", notice(1005));
        // A protected PDF is stored as a folder holding metadata.json, and its key is saved for
        // the account.
        assertTrue(new File(notes.getBookFile(), "metadata.json").isFile());
        assertEquals("bk1005c2e9a4b7", notes.readBookKey(app, aina));
    }

    @Test
    public void epubIsUnzippedPlainPdfKeptAsAFile() throws Exception {
        Account aina = AppTest.signIn(app, "aina", "garden42");
        BooklistActivity a = BooklistJobsTest.booklist(aina).get();
        // Book 1001 is an epub and 1004 a plain PDF; neither leaves a key.
        for (String id : new String[]{"1001", "1004"}) {
            BooklistItem book = BooklistJobsTest.book(a, id);
            shadowOf(tap(a, aina, book)).idle();
            assertEquals(2, status(aina, id));
            assertNull(book.readBookKey(app, aina));
        }
        // The epub is unzipped into a folder, while the plain PDF stays a single file.
        assertTrue(new File(BooklistJobsTest.book(a, "1001").getBookFile(), "META-INF/container.xml").isFile());
        assertTrue(BooklistJobsTest.book(a, "1004").getBookFile().isFile());
    }

    @Test
    public void refusalOrNetworkFailureEndsAtZeroWithAMessage() throws Exception {
        Account badrul = AppTest.signIn(app, "badrul", "river77");
        BooklistActivity a = BooklistJobsTest.booklist(badrul).get();
        // The server refuses this account book 1004, which ends at status 0 with the refusal text
        // as notice.
        shadowOf(tap(a, badrul, BooklistJobsTest.book(a, "1004"))).idle();
        assertEquals(0, status(badrul, "1004"));
        assertEquals("This book needs a subscription.", notice(1004));

        server.setOffline(true);
        shadowOf(tap(a, badrul, BooklistJobsTest.book(a, "1003"))).idle();
        AppTest.waitUntil(() -> true);
        assertEquals(0, status(badrul, "1003"));
        assertEquals("Something went wrong. Please check your connection and try again.", notice(1003));
        // Each failed download sends two broadcasts, one on queueing and one on returning to 0, so
        // two failures give 4.
        assertEquals(4, broadcasts());
        // A network failure keeps the account and starts no screen.
        assertEquals(1, Account.getAccounts(app).size());
        assertNull(shadowOf(a).getNextStartedActivity());

        server.setOffline(false);
        // A Gson round trip gives a separate copy, so changing its token leaves badrul untouched.
        Account revoked = new Gson().fromJson(new Gson().toJson(badrul), Account.class);
        revoked.accessToken = "revoked";
        shadowOf(tap(a, revoked, BooklistJobsTest.book(a, "1003"))).idle();
        AppTest.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(0, status(badrul, "1003"));
        // A revoked token opens the login screen and removes every stored account; the status
        // under the shared username stays 0.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Account.getAccounts(app).isEmpty());
    }

    @Test
    public void tapWhileQueuedCancelsTheDownload() throws Exception {
        Account aina = AppTest.signIn(app, "aina", "garden42");
        BooklistActivity a = BooklistJobsTest.booklist(aina).get();
        // Book 1003 is downloaded first so the second tap below is the only queued download.
        shadowOf(tap(a, aina, BooklistJobsTest.book(a, "1003"))).idle();
        BooklistItem river = BooklistJobsTest.book(a, "1002");
        Looper worker = tap(a, aina, river);
        // A second tap while the book is still at status 1 cancels the download before the worker
        // runs it.
        new BooklistActions(a, aina, null).handleClick(river, null);
        shadowOf(worker).idle();
        assertEquals(0, status(aina, "1002"));
        assertFalse(river.getBookFile().exists());
        // The cancelled download leaves no file and no notification.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1002));
    }

    @Test
    public void downloadedEpubOpensInTheReaderAndJoinsRecent() {
        Account aina = AppTest.signIn(app, "aina", "garden42");
        BooklistActivity a = BooklistJobsTest.booklist(aina).get();
        // Marking the book complete makes the click open it instead of downloading.
        BookDownloadService.setBookStatus(app, 2, aina.username, "1001");
        BooklistActions actions = new BooklistActions(a, aina, null);
        actions.handleClick(BooklistJobsTest.book(a, "1001"), null);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1001", new Gson().fromJson(open.getStringExtra(ReaderActivity.BOOK_EXTRA), BooklistItem.class).getBookId());
        // The server's account for this sign-in has username 101.
        assertEquals("101", new Gson().fromJson(open.getStringExtra(ReaderActivity.USER_EXTRA), Account.class).username);
        assertEquals(List.of("1001"), ids(actions.getRecentList()));
    }

    @Test
    public void eachTypeOpensItsReaderAndRecentIsNewestFirstPerUser() {
        Account aina = AppTest.signIn(app, "aina", "garden42");
        BooklistActivity a = BooklistJobsTest.booklist(aina).get();
        BooklistActions actions = new BooklistActions(a, aina, null);
        // Book 1004 is opened twice, first and last.
        String[][] opens = {{"1004", ReadingPdfActivity.class.getName()}, {"1006", AudioBookChapListActivity.class.getName()},
                {"1001", ReaderActivity.class.getName()}, {"1004", ReadingPdfActivity.class.getName()}};
        for (String[] o : opens) {
            BookDownloadService.setBookStatus(app, 2, aina.username, o[0]);
            actions.handleClick(BooklistJobsTest.book(a, o[0]), null);
            assertEquals(o[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // Newest first without duplicates: opens 1004, 1006, 1001, 1004 give 1004, 1001, 1006.
        assertEquals(List.of("1004", "1001", "1006"), ids(actions.getRecentList()));
        Account badrul = AppTest.signIn(app, "badrul", "river77");
        // Recent books are kept per user, so another account starts with an empty list.
        assertTrue(new BooklistActions(a, badrul, null).getRecentList().isEmpty());
    }

    /** Taps the book as the lists do, then brings up the started service with its worker held before the download. */
    private Looper tap(BooklistActivity a, Account user, BooklistItem book) throws Exception {
        new BooklistActions(a, user, null).handleClick(book, null);
        Intent start = shadowOf(a).getNextStartedService();
        // create() sets up the IntentService's worker thread, so its looper exists before
        // startCommand queues the intent.
        ServiceController<BookDownloadService> service = Robolectric.buildService(BookDownloadService.class, start).create();
        // IntentService keeps its worker looper in a private field, read by reflection so it can
        // be paused.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        Looper worker = (Looper) looper.get(service.get());
        // Pausing before startCommand keeps the download from running until the test idles the
        // returned looper.
        shadowOf(worker).pause();
        service.startCommand(0, 1);
        return worker;
    }

    private int status(Account user, String id) {
        return BookDownloadService.getBookStatus(app, user.username, id);
    }

    private int broadcasts() {
        int n = 0;
        // Counts every broadcast with the download action sent since the test started.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) n += DOWNLOAD.equals(i.getAction()) ? 1 : 0;
        return n;
    }

    private String notice(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // Reads the notification's text extra; a missing text gives the string "null".
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Takes a raw list and casts each element to BooklistItem to collect its id in order.
     */
    private static List<String> ids(ArrayList books) {
        List<String> ids = new ArrayList<>();
        for (Object b : books) ids.add(((BooklistItem) b).getBookId());
        return ids;
    }
}
