// Stand-in for firebase-analytics (not served here): takes the calls and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static class Event {
        public static final String LOGIN = "login";
        public static final String SIGN_UP = "sign_up";
    }

    public static class Param {
        public static final String METHOD = "method";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setUserId(String id) {
    }

    /**
     * Drops the event, as setUserId drops the id; the real SDK logs both.
     */
    public void logEvent(String name, Bundle params) {
    }
}
