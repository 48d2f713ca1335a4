package com.renratia.plugin

import android.content.Context
import android.provider.Settings
import com.renratia.utils.sha256

object AndroidDeviceInfo {
    /**
     * The device's ANDROID_ID as a SHA-256 hex digest, so the raw id never leaves the device.
     */
    @JvmStatic
    fun getHashedAndroidId(context: Context): String {
        // A missing id is hashed as the empty string, so every such device gets the same digest.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        return androidId.sha256()
    }
}
