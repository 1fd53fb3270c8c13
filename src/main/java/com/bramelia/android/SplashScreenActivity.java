/*
 * The launcher entry point. It applies the saved language and then decides where to go. With a
 * stored signed-in username, it completes login for that account and passes along the intent
 * extras and any deep-link path. Otherwise it opens the login screen.
 */
package com.bramelia.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bramelia.android.login.Models.Account;

import app.login.helper.LoginHelper;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Returns true only when it handed off to LoginHelper.completeLogin. The path may be null.
     */
    private boolean handleDeepLink(String path) {
        Bundle bundle = getIntent().getExtras();
        String type = null;
        if (bundle != null) {
            type = bundle.getString("redirect_type");
        }
        // When the app is relaunched from recents, extras without a "redirect_type" are dropped
        // and null is passed instead.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            if (type == null) {
                bundle = null;
            }
        }
        String lastLoginUsername = Account.getSignedInUsername(this);
        if (null != lastLoginUsername) {
            LoginHelper.completeLogin(this, Account.findAccount(this, lastLoginUsername), bundle, path);
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BaseApplication) getApplication()).applyLanguage(this);

        Uri incomingUri = null;
        String incomingPath = null;
        // getData() is null when there is no URI, so getPath() throws. The exception is swallowed
        // and incomingPath stays null.
        try {
            incomingUri = getIntent().getData();
            incomingPath = incomingUri.getPath();
        } catch (Exception e) {
        }

        if (!handleDeepLink(incomingPath)) { //no signed-in account to continue with
            LoginHelper.goToLoginScreen(this);
        }
    }
}
