/*
 * Checks the web screens for a subscribed account and signed-in user. It covers the store tab, the
 * subscription tab, and the library portal opened from a beacon lookup. It also checks the payment
 * popup and book sharing. Each page URL is checked with assertSigned, which also fetches the URL
 * and looks for the account's name in the reply. The popup tests stand in for the WebView engine
 * by giving a window transport to the chrome client. They then call the resulting WebView's client
 * directly, so link handling can be checked without a real page.
 */
package com.bramelia.android.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Activties.ElibActivity;
import com.bramelia.android.booklist.Fragments.PaymentDialogFragment;
import com.bramelia.android.booklist.Helpers.BeaconBooklistLoader;
import com.bramelia.android.booklist.Helpers.BooklistActions;
import com.bramelia.android.login.Models.Account;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;
import testsupport.AppTest;

/** The web store, subscription, payment popup and library portal screens, and sharing a book. */
@RunWith(RobolectricTestRunner.class)
public class WebStoreTest {
    /**
     * Application context used to sign in and to build the portal intent.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        // Fetched for each test. Several tests mark id 101 as subscribed before building the
        // screen.
        server = AppTest.server();
    }

    @Test
    public void storeSubscriptionAndPortalLoadSignedUrlsTheServerAcceptsAndShareSends() throws Exception {
        server.setSubscribed("101", true);
        Account aina = AppTest.signIn(app, "aina", "garden42");
        BooklistActivity a = BooklistJobsTest.booklist(aina).get();

        a.showStoreFragment();
        AppTest.waitUntil(() -> true);
        WebView store = a.findViewById(R.id.booklist_store_fragment_webview);
        // The store tab loads a signed mobile URL for id 101.
        assertSigned("https://bookstore.example/mysiswa-login/mobile/101/", shadowOf(store).getLastLoadedUrl());

        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_subscribe);
        AppTest.waitUntil(() -> true);
        WebView subscription = a.findViewById(R.id.booklist_subscription_fragment_webview);
        assertSigned("https://bookstore.example/mysiswa-login/101/", shadowOf(subscription).getLastLoadedUrl());

        // A beacon lookup with this tag fetches from the server and then starts an activity. That
        // activity is built as the library portal, whose URL must also be signed.
        new BeaconBooklistLoader(a, aina, "2a51ad56-7592-47da-9171-d73c0d39a1d7-00031052021", null).fetchFromServer();
        AppTest.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        ElibActivity portal = Robolectric.buildActivity(ElibActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertSigned("https://library-portal.example/loginapi/mobile/101/", shadowOf((WebView) portal.findViewById(R.id.booklist_store_fragment_webview)).getLastLoadedUrl());

        new BooklistActions(a, aina, null).shareBook(BooklistJobsTest.book(a, "1001"));
        // The share goes out as a chooser that wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text starts with the book's title, a dash and its author.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("The Little Garden - Siti Aminah"));
    }

    @Test
    public void paymentPopupTakesTheWindowAndHandsOffOtherLinks() {
        server.setSubscribed("101", true);
        Account aina = AppTest.signIn(app, "aina", "garden42");
        BooklistActivity a = BooklistJobsTest.booklist(aina).get();
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_subscribe);
        AppTest.waitUntil(() -> true);
        WebView subscription = a.findViewById(R.id.booklist_subscription_fragment_webview);
        // The subscription page's client returns false for a tel: link and does not handle it
        // itself.
        assertEquals(false, shadowOf(subscription).getWebViewClient().shouldOverrideUrlLoading(subscription, "tel:0123456789"));

        // The transport and message mirror what a page opening a window gets. Calling
        // onCreateWindow with them must open the payment dialog, with its WebView placed in the
        // transport.
        WebView.WebViewTransport popup = subscription.new WebViewTransport();
        Message window = Message.obtain(new Handler(Looper.getMainLooper()), 0, popup);
        shadowOf(subscription).getWebChromeClient().onCreateWindow(subscription, false, true, window);
        AppTest.waitUntil(() -> true);
        PaymentDialogFragment payment = (PaymentDialogFragment) a.getSupportFragmentManager().findFragmentByTag("");
        WebView pay = payment.requireView().findViewById(R.id.booklist_fragment_payment_webview);
        assertEquals(pay, popup.getWebView());
        WebViewClient client = shadowOf(pay).getWebViewClient();
        assertEquals(false, client.shouldOverrideUrlLoading(pay, "https://pay.example/checkout"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes the bank scheme
        assertTrue(client.shouldOverrideUrlLoading(pay, "intent://pay#Intent;scheme=bank;S.browser_fallback_url=https%3A%2F%2Fpay.example%2Fweb;end"));
        assertEquals("https://pay.example/web", shadowOf(pay).getLastLoadedUrl());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // With checks off, the custom-scheme link is started as an activity with the URL unchanged
        // as its data.
        assertTrue(client.shouldOverrideUrlLoading(pay, "bankapp://pay?ref=7"));
        assertEquals("bankapp://pay?ref=7", shadowOf(a).getNextStartedActivity().getDataString());
        // Closing the window from the page must remove the payment dialog.
        shadowOf(pay).getWebChromeClient().onCloseWindow(pay);
        AppTest.waitUntil(() -> true);
        assertTrue(payment.isRemoving() || !payment.isAdded());
    }

    @Test
    public void portalOpensNewWindowsAndAnIntentLinkStartsItsApp() {
        Intent open = AppTest.withUser(new Intent(app, ElibActivity.class), AppTest.signIn(app, "aina", "garden42"));
        // The portal is opened with its host given in the elibUrlFromBeacon extra, as a beacon
        // lookup would do.
        ElibActivity portal = Robolectric.buildActivity(ElibActivity.class, open.putExtra("elibUrlFromBeacon", "library-portal.example")).setup().get();
        WebView pay = openWindow(portal.findViewById(R.id.booklist_store_fragment_webview)).getWebView();
        assertTrue(shadowOf(pay).getWebViewClient().shouldOverrideUrlLoading(pay, "intent://pay?ref=7#Intent;scheme=bank;S.browser_fallback_url=https%3A%2F%2Fpay.example%2Fweb;end"));
        assertEquals("bank://pay?ref=7", shadowOf(portal).getNextStartedActivity().getDataString());
    }

    @Test
    public void subscriptionSpinnerStopsOnceThePageHasLoaded() {
        server.setSubscribed("101", true);
        BooklistActivity a = BooklistJobsTest.booklist(AppTest.signIn(app, "aina", "garden42")).get();
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_subscribe);
        AppTest.waitUntil(() -> true);
        WebView subscription = a.findViewById(R.id.booklist_subscription_fragment_webview);
        // The page-finished and 100% progress callbacks are called directly. After both, the
        // pull-to-refresh spinner must be off.
        shadowOf(subscription).getWebViewClient().onPageFinished(subscription, shadowOf(subscription).getLastLoadedUrl());
        shadowOf(subscription).getWebChromeClient().onProgressChanged(subscription, 100);
        assertFalse(((SwipeRefreshLayout) a.findViewById(R.id.subs_swipe)).isRefreshing());
    }

    @Test
    public void storePageOutlivesRecreationAndItsPopupCloses() {
        ActivityController<BooklistActivity> c = BooklistJobsTest.booklist(AppTest.signIn(app, "aina", "garden42"));
        // Opening the store on book 1003 gives a page URL ending in /1003, and it must still end
        // that way after recreate.
        c.get().showFragmentIfNotShown("1003");
        AppTest.waitUntil(() -> true);
        WebView store = c.get().findViewById(R.id.booklist_store_fragment_webview);
        openWindow(store);
        c.recreate();
        AppTest.waitUntil(() -> true);
        String url = shadowOf((WebView) c.get().findViewById(R.id.booklist_store_fragment_webview)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/1003"));
        // The popup opened before recreate must not come back as a fragment with the empty tag.
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag(""));
    }

    /** Opens a window from the page, as its script or a link to a new window does; the new window's transport. */
    private static WebView.WebViewTransport openWindow(WebView page) {
        WebView.WebViewTransport popup = page.new WebViewTransport();
        Message window = Message.obtain(new Handler(Looper.getMainLooper()), 0, popup);
        // Calls onCreateWindow on the page's chrome client with isDialog false and isUserGesture
        // true. The client is expected to put the new WebView in the returned transport.
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, window);
        AppTest.waitUntil(() -> true);
        return popup;
    }

    /** The link is prefix + expiry/md5(expiry + key), and the stand-in signs the account in with it. */
    private static void assertSigned(String prefix, String url) throws Exception {
        assertTrue(url, url.startsWith(prefix));
        // After the prefix comes expiry, then hash, separated by a slash. Index 0 is the expiry.
        String[] expiryAndHash = url.substring(prefix.length()).split("/");
        // The expiry is in Unix seconds, so it is compared with the current time in milliseconds
        // divided by 1000. It must still lie in the future.
        assertTrue(Long.parseLong(expiryAndHash[0]) > System.currentTimeMillis() / 1000);
        // The signed URL is fetched for real. It must return 200, and the page body must carry the
        // signed-in account's full name.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes()).contains("Aina Rahman"));
        }
    }
}
