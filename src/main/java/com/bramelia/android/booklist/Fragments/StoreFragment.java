/*
 * Shows the store site in a WebView inside BooklistActivity. The user is logged in through the URL
 * itself, which carries the username, a timestamp, and an MD5 hash of that timestamp followed by
 * the session key. Factory methods choose the page to open: a default page, an extra path, a typed
 * item or a search. The choice is stored in the arguments and read back in onCreateView, which
 * then builds the WebView. onViewCreated sets up the toolbar menu for reload, back and forward,
 * and page events drive the swipe-refresh indicator. Popup windows the page opens are handed to
 * PaymentDialogFragment.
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
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.util.FileUtils;

public class StoreFragment extends Fragment {
    private BooklistActivity activity;

    String type, itemKey;
    private CustomWebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private Toolbar toolbar;
    private String extraPath;
    View rootView;
    private String searchQuery;

    /**
     * Each private constructor sets its own field and then calls keepArguments, which writes all
     * four keys, so fields that were not set are stored as null.
     */
    private StoreFragment(String extraPath) {
        this.extraPath = extraPath;
        keepArguments();
    }

    public StoreFragment() {
    }

    public static StoreFragment newInstance() {
        return new StoreFragment();
    }

    public static StoreFragment newInstanceWithPath(String extraPath) {
        return new StoreFragment(extraPath);
    }

    public static StoreFragment newInstanceWithType(String type, String itemKey) {
        return new StoreFragment(type, itemKey);
    }

    public static StoreFragment newSearchInstance(String searchQuery) {
        return new StoreFragment(searchQuery, true);
    }

    private StoreFragment(String type, String itemKey) {
        this.type = type;
        this.itemKey = itemKey;
        keepArguments();
    }

    /**
     * isSearch is never read. It only gives this constructor a different signature from the (type,
     * itemKey) one.
     */
    private StoreFragment(String searchQuery, boolean isSearch) {
        this.searchQuery = searchQuery;
        keepArguments();
    }

    /** The page to open is kept in the arguments, which the system gives back to a re-created fragment. */
    private void keepArguments() {
        // A new bundle replaces any earlier arguments rather than merging with them.
        Bundle args = new Bundle();
        args.putString("extraPath", extraPath);
        args.putString("type", type);
        args.putString("itemKey", itemKey);
        args.putString("searchQuery", searchQuery);
        setArguments(args);
    }

    private void setupToolbar() {
        toolbar = getActivity().findViewById(R.id.toolbar);
        // The activity's toolbar is shared, so it is cleared first; otherwise inflating would add
        // these items beside another screen's items.
        if (toolbar.getMenu() != null)
            toolbar.getMenu().clear();
        if (getResources().getBoolean(R.bool.isPNM) || getResources().getBoolean(R.bool.isElibWhiteLabel))
            toolbar.setTitle("Library");
        else
            toolbar.setTitle(getString(R.string.booklist_home_store_title));
        // Back and forward return false after they navigate and true when there is no history to
        // move through.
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
        // The activity styles the toolbar after the menu and title are in place.
        activity.applyToolbarBackground(toolbar);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        activity = (BooklistActivity) getActivity();
        rootView = inflater.inflate(R.layout.booklist_store_fragment, container, false);

        // For both new and re-created instances, the fields are taken from the arguments. An
        // instance from newInstance() has no arguments, so every field stays null and the default
        // store URL loads.
        if (getArguments() != null) {
            extraPath = getArguments().getString("extraPath");
            type = getArguments().getString("type");
            itemKey = getArguments().getString("itemKey");
            searchQuery = getArguments().getString("searchQuery");
        }
        initWebView(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker tracker = ((BaseApplication) activity.getApplication()).getTracker();
        tracker.setScreenName("Store");
        // Custom dimension 1 is the username, dimension 2 is sent as null, and dimension 3 is the
        // app name.
        tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, activity.user.username).setCustomDimension(2, null).setCustomDimension(3, getString(R.string.app_name)).build());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
    }

    private void initWebView(final View rootView) {
        webView = rootView.findViewById(R.id.booklist_store_fragment_webview);
        swipeRefresh = rootView.findViewById(R.id.store_swipe);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);

                // The back and forward items follow the page history. The try blocks also absorb
                // the case where toolbar is not set yet or the items are absent, since a null
                // lookup throws here.
                try {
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
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based variant only logs the host and then falls back to the default
                // WebView handling.
                String host = request.getUrl().getHost();
                Log.d("BooklistFragmentStore", "url : " + host);
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("BooklistFragmentStore", "url : " + url);
                // Returning false keeps every URL inside this WebView.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Each popup request goes to a new PaymentDialogFragment, which supplies the
                // WebView through resultMsg. Returning true tells WebView that a window is being
                // created.
                PaymentDialogFragment paymentDialogFragment = PaymentDialogFragment.newInstance(resultMsg);
                paymentDialogFragment.show(activity.getSupportFragmentManager(), "");
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The indicator stays on while progress is below 100.
                swipeRefresh.setRefreshing(newProgress < 100);
            }
        });

        // The timestamp is in seconds plus 1000. For example, 1700000000000 ms gives 1700000000 +
        // 1000 = 1700001000.
        long currentTimeStamp = (System.currentTimeMillis() / 1000) + 1000;
        String userTimeStamp = String.valueOf(currentTimeStamp);
        String userUsername = activity.user.username;
        String requestHashMessage = userTimeStamp + activity.user.sessionKey;
        // The hash covers the timestamp string followed by the session key, for example
        // "1700001000" + sessionKey. The server receives both the timestamp and the hash.
        String hashedPassword = FileUtils.md5(requestHashMessage);
        String storeLink = getString(R.string.store_link);
        String storeURL = "";
        // In this build branch, only one exact app name produces a URL. For any other name
        // storeURL stays empty, and with an extra path it becomes just "/" plus that path.
        if (getResources().getBoolean(R.bool.isBrameliaButElib)) {
            String appName = getResources().getString(R.string.app_name);
            if (appName.equals("MySiswa Elib")) {
                storeURL = storeLink + "mysiswa-login/mobile/" + userUsername + "/" + userTimeStamp + "/" + hashedPassword;
            }
        } else {
            storeURL = storeLink + "loginapi/mobile/" + userUsername + "/" + userTimeStamp + "/" + hashedPassword;
        }
        // A search replaces whatever was built above with the msearch route and adds the query as
        // the last segment. When a query is set, the extra path is not used.
        if (searchQuery != null) storeURL = storeLink + "loginapi/msearch/" + userUsername + "/" + userTimeStamp + "/" + hashedPassword + "/" + searchQuery;
        else if (extraPath != null) {
            storeURL = storeURL + "/" + extraPath;
        }
        if (getResources().getBoolean(R.bool.isBramelia)) {
            // type is read only when itemKey is non-null. "book" gives storeURL/book/<key>,
            // "shelf" gives storeURL/<key>/shelf, and any other type loads storeURL alone. For
            // example, key "42" with "book" gives storeURL + "/book/42".
            if (itemKey != null && type.equals("book")) {
                webView.loadUrl(storeURL + "/" + type + "/" + itemKey);
            } else if (itemKey != null && type.equals("shelf")) {
                webView.loadUrl(storeURL + "/" + itemKey + "/" + type);
            } else webView.loadUrl(storeURL);
        }
        else if (getResources().getBoolean(R.bool.isKlibf)) webView.loadUrl((getString(R.string.book_fair_link) + activity.user.username));
        else webView.loadUrl(storeURL);
    }
}
