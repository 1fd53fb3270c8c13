/*
 * An Application subclass that sets up the analytics, debugging and download libraries once per
 * process, keeps the beacon service running, and manages the interface language. The language tag
 * is kept in preferences under "LANGUAGE_TAG". applyLanguage reads that tag and pushes it into a
 * context's resources. showLanguageDialog writes a new tag and relaunches the app's launch
 * activity. The analytics tracker is built lazily and shared.
 */
package com.bramelia.android;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AlertDialog;

import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Services.BeaconService;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.stetho.Stetho;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.util.PreferenceUtils;

import java.util.Locale;

public class BaseApplication extends Application {

    private Tracker tracker;
    public Class homeActivityClass = BooklistActivity.class;

    /**
     * Synchronized on the application instance, so concurrent first calls still build only one
     * tracker. The first call turns exception reporting on and turns automatic activity tracking
     * and advertising-id collection off. Every later call returns that same tracker.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker("UA-XXXXXXXX-X");
            tracker.enableExceptionReporting(true);
            tracker.enableAutoActivityTracking(false);
            tracker.enableAdvertisingIdCollection(false);
        }
        return tracker;
    }

    /**
     * Filled in by onCreate with the application context.
     */
    private Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Use in this case to get application context
        appContext = getApplicationContext();

        // initialize utilities for global usage
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        Stetho.initializeWithDefaults(this);
        // Set up once for the app, so the chapter list's downloads find it ready.
        PRDownloader.initialize(getApplicationContext(), PRDownloaderConfig.newBuilder()
                .setDatabaseEnabled(false)
                .build());
        // Restarts the service when it already reports itself as running, and starts it fresh
        // otherwise.
        if (BeaconService.isRunning(this)) {
            BeaconService.restart(this);
        } else {
            BeaconService.start(this);
        }
    }

    /**
     * Reads the tag from this application's preferences, whatever context is passed, but changes
     * only the passed context's Resources in place. Strings loaded from that context before this
     * call keep the old language, so callers run it early in onCreate.
     */
    public void applyLanguage(Context context) {
        String languageToLoad = PreferenceUtils.getString(this, "LANGUAGE_TAG", null);
        // Null means no language has been saved yet, so the string resource default is used.
        if (languageToLoad == null) {
            languageToLoad = this.getString(R.string.language_default); //first time opening this app
        }

        Resources res = context.getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(languageToLoad));
        // Use conf.locale = new Locale(...) if targeting lower versions
        res.updateConfiguration(conf, dm);
    }

    public void showLanguageDialog(Context context) {
        // The order matters: index 0 is handled as "en" and index 1 as "ms" in the switch below.
        final String[] languages = new String[]{"English", "Bahasa Melayu"};

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.AlertDialogCustom);
        builder.setTitle(getString(R.string.language_select));
        builder.setItems(languages, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selectedLanguage = null;
                // Re-reads the current tag on every tap, so the comparison always uses the latest
                // saved value.
                String languageToLoad = PreferenceUtils.getString(BaseApplication.this, "LANGUAGE_TAG", null);
                if (languageToLoad == null) {
                    languageToLoad = BaseApplication.this.getString(R.string.language_default);
                }
                // Example: the stored tag is "en" and the user taps item 0, so selectedLanguage
                // goes back to null and nothing is saved. Tapping item 1 saves "ms" and relaunches
                // the app.
                switch (which) {
                    case 0: //en
                        selectedLanguage = "en";
                        if (languageToLoad.equals(selectedLanguage)) {
                            selectedLanguage = null;
                        }
                        break;
                    case 1: //ms
                        selectedLanguage = "ms";
                        if (languageToLoad.equals(selectedLanguage)) {
                            selectedLanguage = null;
                        }
                        break;
                }

                if (selectedLanguage != null) {
                    // The value comes first, then the key. The key is the same one applyLanguage
                    // reads.
                    PreferenceUtils.saveString(BaseApplication.this, selectedLanguage, "LANGUAGE_TAG", null);
                    // Gets the package's launch intent. With CLEAR_TOP, activities above it in the
                    // task are cleared, so the screens are rebuilt under the new language.
                    Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    BaseApplication.this.startActivity(i);
                }
            }
        });
        // The passed context must be able to host a dialog window, since the dialog is built from
        // it and not from the application.
        AlertDialog alert = builder.create();
        alert.show();
    }

}
