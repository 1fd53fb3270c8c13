/*
 * Shows the subscription page in a WebView inside BooklistActivity. It logs in with the same
 * scheme as the store: username, a timestamp, and an MD5 hash of the timestamp plus the session
 * key. In the non-elib branch it also adds a return-URL resource and "/page". onCreateView builds
 * the WebView first and then sets up the shared toolbar menu for reload, back and forward. In
 * Bramelia builds, a navigation to a URL ending in reading_list/<integer> refreshes the book list
 * and then opens that book. Popup windows go to PaymentDialogFragment.
 */
package com.bramelia.android.booklist.Fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.BooklistActivity;

import java.util.Timer;
import java.util.TimerTask;

import app.util.FileUtils;

public class SubscriptionFragment extends Fragment {
    View rootView;
    private BooklistActivity activity;
    private CustomWebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private Toolbar toolbar;

    boolean refreshed = false;

    private void initWebView(final View rootView) {
        webView = rootView.findViewById(R.id.booklist_subscription_fragment_webview);
        swipeRefresh = rootView.findViewById(R.id.subs_swipe);
        webView.setVisibility(View.VISIBLE);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The indicator is turned on here as well as in onPageStarted, so it shows as soon
                // as the user pulls.
                swipeRefresh.setRefreshing(true);
                SubscriptionFragment.this.webView.reload();
            }
        });


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);

                try {
                    // The back and forward items follow the page history. The try blocks absorb a
                    // missing toolbar or missing menu items.
                    toolbar.findViewById(R.id.booklist_store_menu_back).setEnabled(view.canGoBack());
                } catch (Exception e) {

                }
                try {
                    toolbar.findViewById(R.id.booklist_store_menu_forward).setEnabled(view.canGoForward());
                } catch (Exception e) {

                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                swipeRefresh.setRefreshing(true);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Splitting on "/" gives the last two path pieces. For example,
                // ".../reading_list/123" yields "reading_list" and "123". Java's split drops
                // trailing empty strings, so a trailing slash gives the same result.
                String[] urlSplit = url.split("/");
                // A URL without any "/" is left to the default handling.
                if (urlSplit.length < 2) return super.shouldOverrideUrlLoading(view, url);
                String parentSegment, lastSegment;
                parentSegment = urlSplit[urlSplit.length - 2];
                lastSegment = urlSplit[urlSplit.length - 1];

                Log.d("FragmentSubscription", "URL2: " + parentSegment + ", " + lastSegment);

                if (activity.getResources().getBoolean(R.bool.isBramelia)) {
                    if (parentSegment.equals("reading_list")) {
                        // isNumeric accepts "123" and "-5" but rejects "12a" and numbers outside
                        // the int range.
                        if (!lastSegment.isEmpty() && isNumeric(lastSegment)) {
                            // The book is opened a fixed 1500 ms after fetchFromServer is called,
                            // not when that call completes. The Timer runs on a background thread,
                            // so the open is posted back to the UI thread.
                            activity.brameliaBooklistLoader.fetchFromServer();
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(() -> activity.openBookById(lastSegment));
                                }
                            }, 1500);
                        }
                    }
                }
                // Whether or not the book is opened, the navigation itself goes ahead with the
                // default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                PaymentDialogFragment paymentDialogFragment = PaymentDialogFragment.newInstance(resultMsg);
                paymentDialogFragment.show(activity.getSupportFragmentManager(), "");
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                 swipeRefresh.setRefreshing(newProgress < 100);
            }
        });

        // The timestamp is computed the same way as in StoreFragment: seconds plus 1000, e.g.
        // 1700000000000 ms gives 1700001000.
        long currentTimeStamp = (System.currentTimeMillis() / 1000) + 1000;
        String userTimeStamp = currentTimeStamp + "";
        String userUsername = activity.user.username;
        String requestHashMessage = userTimeStamp + activity.user.sessionKey;
        String hashedPassword = FileUtils.md5(requestHashMessage);
        String storeLink = getString(R.string.store_link);
        String storeURL = "";
        if (getResources().getBoolean(R.bool.isBrameliaButElib)) {
            String appName = getResources().getString(R.string.app_name);
            if (appName.equals("MySiswa Elib")) {
                // This elib route has no "mobile/" segment. For any other app name in this branch,
                // storeURL stays empty.
                storeURL = storeLink + "mysiswa-login/" + userUsername + "/" + userTimeStamp + "/" + hashedPassword;
            }
        } else {
            // The returnUrl resource and a final "/page" follow the hash as extra path segments.
            storeURL = storeLink + "loginapi/mobile/" + userUsername + "/" + userTimeStamp + "/" + hashedPassword + "/" + getResources().getString(R.string.returnUrl) + "/page";
        }



        webView.loadUrl(storeURL);

    }

    public SubscriptionFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        activity = (BooklistActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_booklist_subscription, container, false);

        initWebView(rootView);
        // The toolbar is set up in onCreateView, so the activity's toolbar must already exist when
        // this fragment's view is created.
        setupToolbar();
        return rootView;
    }

    private void setupToolbar() {
        toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar.getMenu() != null)
            toolbar.getMenu().clear();
        toolbar.setTitle(getString(R.string.subscription));
        toolbar.inflateMenu(R.menu.promo_menu_whitelabel);
        toolbar.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.booklist_store_menu_refresh) {
                webView.reload();
                return true;
            }
            if (id == R.id.booklist_store_menu_back) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return false;
                }
                return true;
            }

            if (id == R.id.booklist_store_menu_forward) {
                if (webView.canGoForward()) {
                    webView.goForward();
                    return false;
                }
                return true;
            }
            return false;
        });
        activity.applyToolbarBackground(toolbar);
    }

    /**
     * Only Integer.parseInt decides the result, so leading or trailing spaces also make it false.
     */
    public boolean isNumeric(String strNum) {
        try {
            Integer.parseInt(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
