/*
 * Stand-in for Firebase's FirebaseApp (Firebase is a server that can't be had here): the app's
 * default Firebase app, with options read from the app's resources.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
        this.options = new FirebaseOptions(applicationContext);
    }

    /**
     * One default app per application (per process on a device).
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        // This never gives null; Firebase's initializeApp returns null when no options resources
        // exist.
        if (defaultApp == null || defaultApp.applicationContext != applicationContext) {
            defaultApp = new FirebaseApp(applicationContext);
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
