/*
 * Stand-in for Play Core's AssetPackManager (Play asset delivery is a store service that can't be
 * had here). The store is a local folder, <files dir>/assetpack-store/<pack>/; fetch copies a pack
 * to <files dir>/assetpacks/<pack>/ and reports PENDING, DOWNLOADING, TRANSFERRING and COMPLETED
 * to the listeners on the main thread. A pack the store does not hold fails with PACK_UNAVAILABLE.
 */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetPackManager {
    // AssetPackStatus
    static final int STATUS_PENDING = 1;
    static final int STATUS_DOWNLOADING = 2;
    static final int STATUS_TRANSFERRING = 3;
    static final int STATUS_COMPLETED = 4;
    static final int STATUS_FAILED = 5;
    static final int STATUS_CANCELED = 6;
    static final int STATUS_NOT_INSTALLED = 8;
    // AssetPackErrorCode
    static final int NO_ERROR = 0;
    static final int PACK_UNAVAILABLE = -2;
    static final int INTERNAL_ERROR = -100;

    private final File store;
    private final File installed;
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> canceled = Collections.synchronizedSet(new HashSet<>());
    private final Handler handler = new Handler(Looper.getMainLooper());

    AssetPackManager(Context context) {
        store = new File(context.getFilesDir(), "assetpack-store");
        installed = new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        long totalBytes = 0;
        for (String name : packNames) {
            if (!new File(store, name).isDirectory() && !new File(installed, name).isDirectory()) {
                return Task.forError("Asset pack " + name + " is not available", PACK_UNAVAILABLE);
            }
            AssetPackState state = currentState(name);
            states.put(name, state);
            totalBytes += state.totalBytesToDownload();
        }
        return Task.forResult(new AssetPackStates(totalBytes, states));
    }

    public Task<AssetPackStates> fetch(List<String> packNames) {
        for (final String name : packNames) {
            canceled.remove(name);
            final File source = new File(store, name);
            if (!source.isDirectory()) {
                report(new AssetPackState(name, STATUS_FAILED, PACK_UNAVAILABLE, 0, 0));
                continue;
            }
            final long size = sizeOf(source);
            report(new AssetPackState(name, STATUS_PENDING, NO_ERROR, 0, size));
            report(new AssetPackState(name, STATUS_DOWNLOADING, NO_ERROR, size / 2, size));
            report(new AssetPackState(name, STATUS_TRANSFERRING, NO_ERROR, size, size));
            handler.post(() -> {
                if (canceled.remove(name)) {
                    notifyListeners(new AssetPackState(name, STATUS_CANCELED, NO_ERROR, 0, size));
                    return;
                }
                try {
                    copy(source, new File(installed, name));
                    notifyListeners(new AssetPackState(name, STATUS_COMPLETED, NO_ERROR, size, size));
                } catch (IOException e) {
                    notifyListeners(new AssetPackState(name, STATUS_FAILED, INTERNAL_ERROR, 0, size));
                }
            });
        }
        // Play Core's fetch gives the packs' states as its result; this one gives null.
        return Task.forResult(null);
    }

    public Task<AssetPackStates> cancel(List<String> packNames) {
        // Play Core's cancel returns the packs' states directly rather than a Task. Here cancel
        // only marks names, so updates still queued are dropped and a copy not yet run reports
        // CANCELED.
        canceled.addAll(packNames);
        return Task.forResult(null);
    }

    public Task<Void> removePack(String packName) {
        delete(new File(installed, packName));
        return Task.forResult(null);
    }

    public AssetPackLocation getPackLocation(String packName) {
        File location = new File(installed, packName);
        return location.isDirectory() ? new AssetPackLocation(location.getAbsolutePath()) : null;
    }

    /**
     * Downloads here never wait for Wi-Fi, so mobile data is taken as confirmed (RESULT_OK).
     */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        return Task.forResult(Activity.RESULT_OK);
    }

    private AssetPackState currentState(String name) {
        File location = new File(installed, name);
        if (location.isDirectory()) {
            long size = sizeOf(location);
            return new AssetPackState(name, STATUS_COMPLETED, NO_ERROR, size, size);
        }
        return new AssetPackState(name, STATUS_NOT_INSTALLED, NO_ERROR, 0, sizeOf(new File(store, name)));
    }

    private void report(final AssetPackState state) {
        handler.post(() -> {
            if (!canceled.contains(state.name())) {
                notifyListeners(state);
            }
        });
    }

    private void notifyListeners(AssetPackState state) {
        for (AssetPackStateUpdateListener listener : listeners) {
            listener.onStateUpdate(state);
        }
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void copy(File source, File target) throws IOException {
        File[] children = source.listFiles();
        if (children != null) {
            target.mkdirs();
            for (File child : children) {
                copy(child, new File(target, child.getName()));
            }
            return;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
