/*
 * Stand-in for Firebase Installations (Firebase is a server that can't be had here): the
 * installation id is made once and kept in the app's preferences; each token request makes a new
 * token.
 */
package com.google.firebase.installations;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.UUID;

public class FirebaseInstallations {
    private static final String PREFERENCES = "firebase_installations";
    private static final String KEY_ID = "installation_id";

    private final SharedPreferences preferences;

    private FirebaseInstallations(FirebaseApp app) {
        preferences = app.getApplicationContext().getSharedPreferences(PREFERENCES, 0);
    }

    public static FirebaseInstallations getInstance(FirebaseApp app) {
        return new FirebaseInstallations(app);
    }

    public synchronized Task<String> getId() {
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_ID, id).apply();
        }
        return Task.forResult(id);
    }

    /**
     * forceRefresh is ignored here; Firebase keeps its token until it expires or a refresh is
     * forced.
     */
    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return Task.forResult(new InstallationTokenResult(token.toString()));
    }
}
