/*
 * Holds a popup window that a page opened from another WebView. The opener's
 * WebChromeClient.onCreateWindow message carries a WebViewTransport, and this fragment puts its
 * own WebView into it. Sending that message makes the popup load here. Inside the popup, http(s)
 * links load in place, intent: links start a matching app or fall back to the URL in the intent's
 * extra, and other schemes go to the system as ACTION_VIEW. When the page closes the window by
 * script, the dialog is dismissed.
 */
package com.bramelia.android.booklist.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bramelia.android.R;

import java.net.URISyntaxException;

public class PaymentDialogFragment extends DialogFragment {
    private WebView webView;
    private Message resultMessage;

    /**
     * The message is kept only in a field, which is why onViewCreated checks it for null.
     */
    public PaymentDialogFragment(Message resultMsg) {
        this.resultMessage = resultMsg;
    }

    public PaymentDialogFragment() {
    }

    public static PaymentDialogFragment newInstance(Message resultMsg) {
        return new PaymentDialogFragment(resultMsg);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.booklist_fragment_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A popup the system re-creates has lost its opener's message, so it closes.
        if (resultMessage == null) {
            dismiss();
            return;
        }

        webView = getView().findViewById(R.id.booklist_fragment_payment_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {

            String lastUrl;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                lastUrl = url;
                Log.d("DiaglogFragPayment","url: " + lastUrl);
                // The "http" prefix already covers "https". Returning false lets the WebView load
                // the page itself.
                if (url.startsWith("http") || url.startsWith("https")) {
                    return false;
                } else if (url.startsWith("intent")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // An installed app takes the link, as a browser would start it.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector drops any explicit target parsed
                        // from the URI, so Android chooses the app from the action, data and
                        // categories.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        try {
                            view.getContext().startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException e) {
                            // No app takes it: the fallback URL below is tried.
                        }

                        // try to find fallback url
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        Log.d("DiaglogFragPayment","falback url: " + fallbackUrl);
                        if (fallbackUrl != null) {
                            // load fallback url
                            webView.loadUrl(fallbackUrl);
                            return true;
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        Log.d("DiaglogFragPayment","error: " + e.getReason());
                    }
                    // An intent: URL is always reported as handled, even when nothing starts, so
                    // the WebView never tries to load it as a page.
                    return true;
                } else {
                    try {
                        // Other schemes are handed to the system. Any failure, such as no app for
                        // the scheme, is only logged, and the URL is still reported as handled.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Log.d("DiaglogFragPayment","error: " + e.getLocalizedMessage());
                        return true;
                    }
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                dismiss();
            }
        });
        // The settings and both clients are set before the WebView is handed over, so the popup's
        // first load already uses them. sendToTarget returns the transport to the opener's
        // WebView, which then loads the new window's content here.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMessage.obj;
        transport.setWebView(webView);
        resultMessage.sendToTarget();


    }
}
