/*
 * Stand-in for Unity's mobile data confirmation callback interface.
 */
package com.unity3d.player;

public interface IAssetPackManagerMobileDataConfirmationCallback {
    void onMobileDataConfirmationResult(boolean confirmed);
}
