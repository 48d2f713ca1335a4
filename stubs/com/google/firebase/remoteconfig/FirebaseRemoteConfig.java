/*
 * Stand-in for Firebase Remote Config (Firebase is a server that can't be had here). The cloud is
 * the file <files dir>/remote-config-cloud.properties (key=value lines): fetch reads it at every
 * call, whatever the fetch interval, and activate makes what was fetched active. A value is the active one, else the default from the defaults
 * map xml, else empty.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    public static final String CLOUD_FILE = "remote-config-cloud.properties";
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched = new HashMap<>();
    private Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance(FirebaseApp app) {
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are dropped here, unlike Firebase, which keeps them and uses their minimum
        // fetch interval for later fetches.
        return Task.forResult(null);
    }

    /**
     * Reads a defaults map: &lt;defaultsMap&gt;&lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt;...
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        read.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return Task.forException(e);
        }
        synchronized (this) {
            // Adds to the defaults of earlier calls, unlike Firebase, where each call replaces the
            // whole set of defaults.
            defaults.putAll(read);
        }
        return Task.forResult(null);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        File cloud = new File(app.getApplicationContext().getFilesDir(), CLOUD_FILE);
        Properties values = new Properties();
        if (cloud.exists()) {
            try (InputStream in = new FileInputStream(cloud)) {
                values.load(in);
            } catch (IOException e) {
                return Task.forException(e);
            }
        }
        Map<String, String> read = new HashMap<>();
        for (String name : values.stringPropertyNames()) {
            read.put(name, values.getProperty(name));
        }
        synchronized (this) {
            fetched = read;
        }
        return Task.forResult(null);
    }

    public synchronized Task<Boolean> activate() {
        // True only when the fetched values differ from the active ones, unlike Firebase, which
        // gives true whenever a newer fetch is activated, even with equal values.
        boolean changed = !fetched.equals(active);
        active = new HashMap<>(fetched);
        return Task.forResult(changed);
    }

    public Task<Boolean> fetchAndActivate() {
        Task<Void> fetch = fetch(0);
        return fetch.isSuccessful() ? activate() : Task.forException(fetch.getException());
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    public boolean getBoolean(String key) {
        return TRUE.matcher(getString(key)).matches();
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
