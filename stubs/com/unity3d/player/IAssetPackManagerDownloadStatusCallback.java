/*
 * Stand-in for Unity's download status callback interface.
 */
package com.unity3d.player;

public interface IAssetPackManagerDownloadStatusCallback {
    void onStatusUpdate(String packName, int status, long totalBytes, long bytesDownloaded, int progress, int errorCode);
}
