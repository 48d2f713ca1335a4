/*
 * Stand-in for Firebase Analytics (Firebase is a server that can't be had here): it logs each
 * event with its parameters, and the user id, under the tag "FirebaseAnalytics".
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private FirebaseAnalytics() {
    }

    /**
     * This makes a new object each call; Firebase hands back one shared instance.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId(" + id + ")");
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent(" + name + ", " + params + ")");
    }
}
