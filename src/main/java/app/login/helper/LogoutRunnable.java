/*
 * Clears the local session after a reply to a deactivation request. It removes the Analytics and
 * Crashlytics user ids, signs out of Firebase and deletes the stored account, then calls
 * LoginHelper.logout, which repeats the sign-out and opens the login screen. It runs on the thread
 * started by LogoutCallback.
 */
package app.login.helper;

import com.bramelia.android.login.Models.Account;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

class LogoutRunnable implements Runnable {
    final LogoutCallback callback;

    LogoutRunnable(LogoutCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run(){
        FirebaseCrashlytics mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(callback.context);
        mFirebaseAnalytics.setUserId(null);
        mFirebaseCrashlytics.setUserId(null);

        FirebaseAuth.getInstance().signOut();

        Account.deleteAccount(callback.context, callback.account);
        LoginHelper.logout(callback.context);
    }
}
