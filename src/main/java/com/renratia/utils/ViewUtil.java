/*
 * Static helpers for screen size, view-tree lookups and immersive full-screen mode.
 * getRootContainer and the overlay workaround rely on getLeafView's depth-first search for the
 * first non-group view. enableImmersive applies the flag set built by getSystemUIFlags. The only
 * shared state is the screen size, filled on the first getScreenDimension call and reused by every
 * later call.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renratia.Logging;

public class ViewUtil {
    private static final String TAG = ViewUtil.class.getSimpleName();

    /**
     * Filled once and never reset here, so later calls return the first measured size even after a
     * rotation.
     */
    private static Point screenDimensions = null;

    /**
     * Below API 17 getRealSize is skipped, so the cached point stays (0, 0). The size includes the
     * navigation bar area. Every caller receives the same Point instance, so one caller's changes
     * to it are seen by all later callers.
     */
    public static Point getScreenDimension(final Activity context)
    {
        if (screenDimensions == null) {
            Display display = context.getWindowManager().getDefaultDisplay();
            screenDimensions = new Point();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Includes navigationbar
                display.getRealSize(screenDimensions);
            }
        }

        return screenDimensions;
    }

    /**
     * Unlike getScreenDimension, this is not cached. It reads getMetrics rather than getRealSize.
     */
    public static Pair<Integer, Integer> getScreenResolution(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        return new Pair<Integer, Integer>(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * x is the view's on-screen left plus its width; y is only its height. Example: a view at
     * screen x 50, width 200 and height 80 gives (250, 80).
     */
    public static Point getViewDimension(final View view)
    {
        int[] loc = new int[]{0, 0};
        view.getLocationOnScreen(loc);

        return new Point(loc[0] + view.getWidth(), view.getHeight());
    }

    public static void postOnMainThread(final Runnable runnable)
    {
        // post always queues the runnable, so it runs later even when called from the main thread,
        // never inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Returns the first view that is not a ViewGroup, visiting children in index order. A
     * non-group argument is returned as is.
     */
    public static View getLeafView(View view)
    {
        if (view instanceof ViewGroup) {
            ViewGroup vg = ((ViewGroup)view);

            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = getLeafView(vg.getChildAt(i));
                if (v != null) {
                    return v;
                }
            }

            // Reached only when no child led to a leaf, for example an empty group, so the group
            // itself is never returned.
            view = null;
        }

        return view;
    }

    private static int getScreenOrientation(Activity context)
    {
        int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Rotation 0 or 180 on a taller-than-wide display, or 90 or 270 on a wider-than-tall one,
        // means the natural orientation is portrait. Example: rotation 90 at 1920x1080 gives
        // landscape. The same rotation reporting 800x1280 takes the other branch and gives
        // portrait.
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Logging.logError(TAG, "Unknown screen orientation. Defaulting to portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            // The natural-landscape mapping, also used for a square display where width equals
            // height.
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * Acts only on API 19 and later, and only when the device has no permanent menu key. Otherwise
     * the window is left unchanged.
     */
    public static void enableImmersive(final Activity context)
    {
        if (Logging.isDebuggingEnabled()) {
            Logging.log(TAG, "enableImmersive called from: " + context.getClass().getSimpleName());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            if (hasMenuKey == false) {
                final View decorView = context.getWindow().getDecorView();
                decorView.setSystemUiVisibility(getSystemUIFlags());
            }
        }
    }

    public static int getSystemUIFlags()
    {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Added only on API 19 and later, so older releases receive the base flags without the
            // sticky immersive bit.
            flags |=	View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        return flags;
    }

    /**
     * The content must contain a non-group view. Otherwise getLeafView returns null and the
     * getParent call throws a NullPointerException.
     */
    public static ViewGroup getRootContainer(final Activity context)
    {
        ViewGroup activityRoot = context.findViewById(android.R.id.content);
        View content = getLeafView(activityRoot);
        return (ViewGroup) content.getParent();
    }
}
