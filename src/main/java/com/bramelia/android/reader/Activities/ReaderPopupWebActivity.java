/*
 * Shows a web page from the TAG_LINK extra in a popup WebView and closes at once when that extra
 * is missing. After a page finishes loading it hides the progress bar, shows the view and runs a
 * jQuery snippet that gives zero-height iframe containers a fixed height. Intercepted links take
 * different paths: http(s) loads in the same view, mailto goes to an external app, data URIs are
 * decoded as an image and saved as a JPEG in Downloads, and the attachment scheme queues a system
 * download of a fixed image chosen by substring. The first load waits 500 ms, and onDestroy blanks
 * the page.
 */
package com.bramelia.android.reader.Activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bramelia.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ReaderPopupWebActivity extends AppCompatActivity {
    /**
     * Read from the extras in onCreate; neither is used elsewhere in this class.
     */
    String encryptKey, bookKey;

    String link;
    private final int defaultCode = 0;

    WebView webView;

    public void close(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reader_popover_activity);

        if (getIntent() != null) {
            this.bookKey = getIntent().getExtras().getString("bookKey", null);
            this.encryptKey = getIntent().getExtras().getString("encryptKey", null);
            this.link = getIntent().getExtras().getString("TAG_LINK", null);
        }

        // Returning here skips all WebView setup, so a null link never reaches loadUrl.
        if (this.link == null) {
            finish();
            return;
        }

        webView = findViewById(R.id.reader_popup_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webView.onCheckIsTextEditor();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                findViewById(R.id.reader_popup_progressbar).setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);


                Log.v("ReaderPopupTTT", url);

                // Relies on jQuery being present in the loaded page. Each container whose height
                // is 0 is set to 1024, and the others are set to their own current height.
                webView.evaluateJavascript("$('.iframe_parent').each(function () {\n" +
                        "    $(this).css('height', $(this).height() == 0 ? '1024' : $(this).height());\n" +
                        "});", null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView handle a null URL itself.
                if (url == null) return false;
                // Any URL containing "http" is loaded in this view and then still falls through to
                // the scheme checks below.
                if (url.contains("https") || url.contains("http")) {
                    view.loadUrl(url);
                }

                try {
                    // A URL with no scheme makes getScheme return null; the resulting exception is
                    // caught and logged, and true is returned.
                    Uri uri = Uri.parse(url);

                    if (uri.getScheme().equals("mailto")) {
                        Log.v("ReaderPopupTTT", String.valueOf(uri));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                        return true;
                    } else if (uri.getScheme().equals("data")) {
                        // skip the data URI prefix before the base64 payload
                        String b64 = String.valueOf(uri).substring(37);
                        byte[] decodedString = Base64.decode(b64.getBytes(), Base64.DEFAULT);
                        // decodeByteArray returns null for bytes that are not an image, so the
                        // compress call throws into the catch below.
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Quality 0 gives the smallest, lowest-quality JPEG.
                        decodedByte.compress(Bitmap.CompressFormat.JPEG, 0, stream);
                        byte[] byteArray = stream.toByteArray();

                        String path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS;

                        File myDir = new File(path);
                        if (!myDir.exists()) {
                            myDir.mkdirs();
                        }

                        // The fixed name means each save replaces the previous one.
                        String fname = "screenshot.jpg";
                        File file = new File(path, fname);
                        FileOutputStream outputstream = new FileOutputStream(file);
                        outputstream.write(byteArray);
                        outputstream.flush();
                        outputstream.close();

                        Toast.makeText(getApplicationContext(), "Download complete", Toast.LENGTH_SHORT).show();
                        return true;
                    } else if (uri.getScheme().equals("attachment")) {
                        Log.v("ReaderPopupTTT", String.valueOf(uri));
                        // Later matches overwrite earlier ones. If none matches, the link stays
                        // empty and the Request constructor rejects it, so the catch logs it and
                        // nothing is queued.
                        String link = "";

                        if (url.contains("37"))
                            link = "https://downloads.example/stu_media/btdixm/ms37-uji_minda.iframe/37-soalan2.jpg";

                        if (url.contains("5cartaalir"))
                            link = "https://downloads.example/stu_media/btdixm/ms63-ujiminda.iframe/soalan5ca1.jpg";

                        if (url.contains("5pseudokod"))
                            link = "https://downloads.example/stu_media/btdixm/ms63-ujiminda.iframe/soalan5pk1.jpg";


                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        Uri u = Uri.parse(link);


                        DownloadManager.Request request = new DownloadManager.Request(u);

                        request.setVisibleInDownloadsUi(true);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // The saved file takes the last path segment of the chosen address as its
                        // name.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, u.getLastPathSegment());

                        downloadManager.enqueue(request);

                        // This appears as soon as the request is queued; the system notification
                        // reports when the download really completes.
                        Toast.makeText(getApplicationContext(), "Download complete", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Logs the cause's message when there is one, otherwise the exception's own.
                    Log.i(":ReaderPopupTTT", "Exception: " + (e.getCause() != null ? e.getCause() : e).getLocalizedMessage());
                }

                // Every non-null URL is reported as handled, so the WebView never loads it by
                // itself; http(s) pages are loaded only by the explicit loadUrl above.
                return true;
            }
        });

        Handler handler = new Handler();
        // The lambda reads the link field, which onCreate has already checked for null.
        handler.postDelayed(() -> webView.loadUrl(link), 500);
    }

    private final String[] mediaExtensions = new String[]{".mp4", ".3gp"};

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Loading a blank page unloads the current one, so its scripts and any media it
            // started stop with the activity.
            webView.loadUrl("about:blank");
        }
    }

}
