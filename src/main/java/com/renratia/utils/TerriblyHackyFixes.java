/*
 * Holds two static workarounds: one lays a faint image over the bottom-left corner of the
 * activity's content, and one finds the app's main expansion (.obb) file on the device. The search
 * builds an ordered list of candidate directories: external storage first, then the app's external
 * files directory, then fixed absolute paths. It walks each one depth-first through
 * findFirstFileRecursively and stops at the first file whose name matches exactly. Nothing is kept
 * between calls.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.Logging;
import com.renratia.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class TerriblyHackyFixes {
    private static final String TAG = TerriblyHackyFixes.class.getSimpleName();

    /**
     * The content must hold at least one view that is not a ViewGroup, because the target
     * container is found through that leaf. The container lookup runs on the calling thread. Only
     * addView is posted to the UI thread.
     */
    public static void viewOverlayAlphaBug(final Activity context)
    {
        Logging.log(TAG, "viewOverlayAlphaBug");

        final ImageView view = new ImageView(context);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.setMargins(0, 0, 0, 0);
        view.setPadding(0, 0, 0, 0);
        view.setImageResource(R.drawable.x86);
        // Wrap-content size with zero margins and padding keeps the image at its drawable's own
        // size, pinned to the bottom-left corner. The 0.1 alpha draws it at a tenth of full
        // opacity.
        params.gravity = (Gravity.BOTTOM | Gravity.LEFT);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setAlpha(0.1f);
        view.setLayoutParams(params);

        // Resolves to the same view getRootContainer returns: the parent of the content's first
        // leaf view. The image is added as a sibling of that leaf.
        final ViewGroup container = (ViewGroup) ViewUtil.getLeafView(ViewUtil.getRootContainer(context)).getParent();

        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run() { Logging.log(TAG, "x86 hack pixel added"); container.addView(view); }
        });
    }

    /**
     * Returns the canonical path of the first match, or an empty string when no candidate holds
     * it. Package lookup and canonical-path resolution can throw the declared
     * NameNotFoundException and IOException.
     */
    public static String findThalesExpansionFile(final Activity context) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            IOException, PackageManager.NameNotFoundException {
        final String packageName = context.getPackageName();
        // The version code is part of the searched file name, so a new version code looks for a
        // different file.
        final int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        final List<String> pathsToSearch = new ArrayList<String>();

        // External candidates are added only while storage is mounted; otherwise only the fixed
        // paths below are searched.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String externalStorageFullPath = Environment.getExternalStorageDirectory().getCanonicalPath();
            pathsToSearch.add(externalStorageFullPath + "/Android/obb/thales/content");
            pathsToSearch.add(externalStorageFullPath + "/Android/thales/content");
            pathsToSearch.add(externalStorageFullPath + "/thales/content/Android/obb");
            pathsToSearch.add(externalStorageFullPath + "/Android/obb");
            pathsToSearch.add(externalStorageFullPath + "/thales/content/Android");
            pathsToSearch.add(externalStorageFullPath + "/Android");
            pathsToSearch.add(externalStorageFullPath + "/thales/content");
            pathsToSearch.add(externalStorageFullPath + "/thales");

            // getExternalFilesDir may return null, for example when shared storage is unavailable,
            // and then this block is skipped.
            File externalFilesPath = context.getExternalFilesDir(null);

            if (externalFilesPath != null) {
                String externalFilesFullPath = externalFilesPath.getCanonicalPath();
                pathsToSearch.add(externalFilesFullPath + "/Android/obb/thales/content");
                pathsToSearch.add(externalFilesFullPath + "/Android/thales/content");
                pathsToSearch.add(externalFilesFullPath + "/thales/content/Android/obb");
                pathsToSearch.add(externalFilesFullPath + "/Android/obb");
                pathsToSearch.add(externalFilesFullPath + "/thales/content/Android");
                pathsToSearch.add(externalFilesFullPath + "/Android");
                pathsToSearch.add(externalFilesFullPath + "/thales/content");
                pathsToSearch.add(externalFilesFullPath + "/thales");
                // The bare directory comes last. Each search is recursive, so this entry also
                // reaches the nested folders listed above; listing those first only decides which
                // copy wins when several exist.
                pathsToSearch.add(externalFilesFullPath);
            }
        }
        // Hard coded search paths
        pathsToSearch.add("/system/glibc/Android/obb/thales/content");
        pathsToSearch.add("/system/glibc/Android/thales/content");
        pathsToSearch.add("/system/glibc/thales/content/Android/obb");
        pathsToSearch.add("/system/glibc/thales/content/Android");
        pathsToSearch.add("/system/glibc/thales/content");
        pathsToSearch.add("/system/glibc/thales");

        pathsToSearch.add("/thales/content/Android/obb");
        pathsToSearch.add("/thales/content");
        pathsToSearch.add("/thales");

        // obb main name: main . versionCode (of app) . packageName . obb
        final String mainExpansionObbFileName = "main." + versionCode + "." + packageName + ".obb";

        // List order sets precedence. The first entry that yields a match ends the loop, so
        // external-storage locations win over the fixed system paths.
        for (final String path : pathsToSearch) {
            Log.d(TAG, "***** Looking for " + mainExpansionObbFileName + " in: " + path);
            String apkExpansionFilePath = findFirstFileRecursively(path, mainExpansionObbFileName);
            if (apkExpansionFilePath == null) {
                Log.d(TAG, "***** Looking for " + mainExpansionObbFileName + " in: " + path + "/" + packageName);
                apkExpansionFilePath = findFirstFileRecursively(path + "/" + packageName + "/", mainExpansionObbFileName);
            }
            if (apkExpansionFilePath != null) {
                Log.d(TAG, "***** Found OBB at: " + apkExpansionFilePath);
                return apkExpansionFilePath;
            }
        }
        // An empty string, not null, means nothing was found, so callers have to test for it.
        return "";
    }

    /**
     * Searches depth-first in the order listFiles reports entries, which the platform does not
     * guarantee. If duplicates exist, which copy is found can vary. A missing path, a
     * non-directory or an unreadable directory yields null.
     */
    private static String findFirstFileRecursively(final String dir, final String filename) throws IOException {
        final File parent = new File(dir);
        if (parent.exists() && parent.isDirectory()) {
            Log.i(TAG, "***** Directory [" + parent.getCanonicalPath() + "] exists, scanning for obb.");
            final File[] files = parent.listFiles();
            // listFiles returns null on an I/O error or missing read permission. Only this branch
            // ends; the caller's loop moves on to its next entry.
            if (files == null) {
                Log.w(TAG, "Could not list directory: [" + parent.getCanonicalPath() + "] read permission might be missing." );
                return null;
            }
            for (final File file : files) {
                // Skips entries that vanished between listing and checking.
                if (!file.exists()) {
                    continue;
                }
                if (file.isFile() && file.getName().equals(filename)) {
                    return file.getCanonicalPath();
                }
                // Recursion depth grows with directory nesting.
                if (file.isDirectory()) {
                    final String found = findFirstFileRecursively(file.getCanonicalPath(), filename);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }
}
