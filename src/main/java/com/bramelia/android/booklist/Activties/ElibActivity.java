/*
 * Shows a web library site inside a WebView and signs the user in by loading a login link built
 * from the account passed in the launching intent. onCreate reads the account and the host value
 * from the intent extras before setting up the toolbar and the WebView, and both setups depend on
 * those fields. The toolbar menu drives reload, back and forward on the WebView. The WebView
 * client enables the back and forward items only when history allows, progress from the chrome
 * client fills the progress bar, and requests for a new window go to a payment dialog fragment.
 */
package com.bramelia.android.booklist.Activties;

import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Fragments.PaymentDialogFragment;
import com.bramelia.android.login.Models.Account;
import com.google.gson.Gson;

import app.login.helper.LoginHelper;
import app.util.FileUtils;

import java.net.URLEncoder;

public class ElibActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private Account loginData;
    private String elibUrl;
    private Toolbar toolbar;

    private void setupToolbar() {
        toolbar = findViewById(R.id.elib_toolbar);
        toolbar.setTitle(elibUrl);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.booklist_elib_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Returns true only for the three store items, so any other menu click is reported
                // as unhandled.
                if (menuItem.getItemId() == R.id.booklist_store_menu_refresh) {

                    webView.reload();
                    return true;
                } else if (menuItem.getItemId() == R.id.booklist_store_menu_back) {
                    webView.goBack();
                    return true;
                } else if (menuItem.getItemId() == R.id.booklist_store_menu_forward) {
                    webView.goForward();
                    return true;
                }
                return false;
            }
        });
    }

    private void setupWebView() {

        webView = findViewById(R.id.booklist_store_fragment_webview);
        progressBar = findViewById(R.id.booklist_store_fragment_progressBar);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                // Both overloads route through handleUrl, and since it returns false the
                // superclass result decides whether the WebView loads the URL itself.
                return handleUrl(request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                return handleUrl(url) || super.shouldOverrideUrlLoading(view, url);
            }

            // No URL is intercepted; every URL is left to the WebView.
            private boolean handleUrl(final String url) {

                return false;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);

                // Runs as each page becomes visible, so the back and forward items follow the
                // history after every navigation; if either menu view is not found, the exception
                // is swallowed and that item keeps its state.
                try {
                    View buttonBack = toolbar.findViewById(R.id.booklist_store_menu_back);
                    buttonBack.setEnabled(view.canGoBack());
                } catch (Exception e) {

                }
                try {
                    View buttonFow = toolbar.findViewById(R.id.booklist_store_menu_forward);
                    buttonFow.setEnabled(view.canGoForward());
                } catch (Exception e) {

                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // newProgress runs from 0 to 100, which matches the max set on the bar above.
                progressBar.setProgress(newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The new window opens in the same popup the store uses.
                PaymentDialogFragment.newInstance(resultMsg).show(getSupportFragmentManager(), "");
                // Returning true tells the WebView that a window is being created, and resultMsg
                // is handed to the dialog fragment unchanged.
                return true;
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // onCreateWindow is only called when multiple windows are supported, and the next setting
        // lets scripts open windows without a user gesture.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        try {

            // The value is in seconds, moved 1000 seconds ahead: at 5,000,500 ms it is 5000 + 1000
            // = 6000.
            long timestamp = System.currentTimeMillis() / 1000 + 1000;

            String accid = URLEncoder.encode(loginData.username, "utf-8");
            // The hashed token is the timestamp's digits followed directly by the session key, so
            // 6000 and key k give "6000k". The timestamp also appears in plain text in the link
            // next to its MD5.
            String tokenId = "" + timestamp + loginData.sessionKey;
            String md5 = FileUtils.md5(tokenId);
            String link = "https://" + elibUrl + "/loginapi/mobile/" + accid + "/" + timestamp + "/" + md5;

            webView.loadUrl(link);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The account arrives as JSON. If the string is missing, Gson returns null and the later
        // link building fails inside its try block.
        loginData = new Gson().fromJson(
                getIntent().getExtras().getString(LoginHelper.LOGIN_EXTRA), Account.class);
        elibUrl = getIntent().getExtras().getString("elibUrlFromBeacon");
        setContentView(R.layout.activity_elib);

        // setContentView must run before both setup calls because they look up views, and the
        // toolbar title needs elibUrl to be read already.
        setupToolbar();
        setupWebView();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
