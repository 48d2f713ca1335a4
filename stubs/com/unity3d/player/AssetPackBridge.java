/*
 * Stand-in for Unity's AssetPackBridge interface (Unity's player calls asset packs through it).
 */
package com.unity3d.player;

import android.app.Activity;

interface AssetPackBridge {
    Object registerListener(IAssetPackManagerDownloadStatusCallback callback);

    void unregisterListener(Object listener);

    String getPackPath(String packName);

    void showMobileDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback);

    void cancelPacks(String[] packNames);

    void requestDownloadStatus(String[] packNames, IAssetPackManagerDownloadStatusCallback callback);

    void queryPackStatus(String[] packNames, IAssetPackManagerStatusQueryCallback callback);

    void removePack(String packName);
}
