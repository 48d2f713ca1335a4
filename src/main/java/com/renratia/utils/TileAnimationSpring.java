/*
 * Moves a view vertically from a Rebound spring's value: 0 places it at the smaller Y and 1 at the
 * larger. Each update, end-state change and rest event brings the view to the front. When
 * legacyFrameLayout is true, each of these events also requests layout and invalidates the view.
 * setStartAndEndY replaces the range from the next update on.
 */
package com.renratia.utils;

import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.renratia.Logging;

public class TileAnimationSpring extends SimpleSpringListener {
    private static final String TAG = TileAnimationSpring.class.getSimpleName();

    private View view;
    private float factor;
    private int roof;
    private int floor;
    private Boolean legacyFrameLayout;

    public TileAnimationSpring(
            final View view,
            int startY,
            int endY,
            Boolean legacyFrameLayout)
    {
        this.view = view;

        floor = Math.min(startY, endY);
        roof = Math.max(startY, endY);
        factor = roof - floor;

        Logging.log(TAG, "TileAnimationSpring created");

        this.legacyFrameLayout = legacyFrameLayout;
    }

    public void setStartAndEndY(int startY, int endY)
    {
        floor = Math.min(startY, endY);
        roof = Math.max(startY, endY);
        factor = roof - floor;
    }

    @Override public void onSpringActivate(Spring spring)
    {
        super.onSpringActivate(spring);
    }

    @Override public void onSpringAtRest(Spring spring)
    {
        super.onSpringAtRest(spring);
        view.bringToFront();
        if (legacyFrameLayout == true) {
            view.requestLayout();
            view.invalidate();
        }
    }

    @Override public void onSpringEndStateChange(Spring spring)
    {
        super.onSpringEndStateChange(spring);
        view.bringToFront();
        if (legacyFrameLayout == true) {
            view.requestLayout();
            view.invalidate();
        }
    }

    @Override public void onSpringUpdate(Spring spring)
    {
        // Example: startY 400 and endY 100 give floor 100 and factor 300, so a spring value of 0.5
        // puts Y at 250. The bounds are sorted, so direction comes only from the spring's values.
        view.setY((float)(floor + spring.getCurrentValue() * factor));
        view.bringToFront();
        if (legacyFrameLayout == true) {
            view.requestLayout();
            view.invalidate();
        }
    }
}
