/*
 * Stand-in for Play Core's AssetPackStateUpdateListener; the state is an AssetPackState.
 */
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    /**
     * This takes Object here, whereas Play Core's parameter type is AssetPackState.
     */
    void onStateUpdate(Object state);
}
