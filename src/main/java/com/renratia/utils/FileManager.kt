package com.renratia.utils

import com.renratia.Logging
import com.unity3d.player.UnityPlayer
import java.io.File
import java.io.IOException

/**
 * Copies files and folders out of the APK's assets, keeping their path under the destination.
 */
object FileManager {
    private val TAG = FileManager::class.java.simpleName

    /**
     * Copies the asset file or folder (with its subfolders) to destination/assetRoot.
     * True when everything was copied; false for a missing asset or a failed copy.
     */
    @JvmStatic
    fun copyAssetToDestination(assetRoot: String, destination: String): Boolean {
        return try {
            // Outer slashes are trimmed, so "/data/" copies as "data".
            copy(assetRoot.trim('/'), File(destination))
        } catch (e: IOException) {
            Logging.logErrorWithException(TAG, "Failed to copy asset $assetRoot to $destination", e)
            false
        }
    }

    @JvmStatic
    fun copyAssetToInternalStorage(assetRoot: String): Boolean {
        // Needs UnityPlayer.currentActivity to be set.
        return copyAssetToDestination(assetRoot, UnityPlayer.currentActivity.filesDir.absolutePath)
    }

    private fun copy(assetPath: String, destination: File): Boolean {
        val assets = UnityPlayer.currentActivity.assets
        // A file, or a path that does not exist, lists as empty and is tried as a file below.
        val children = assets.list(assetPath) ?: emptyArray()
        if (children.isNotEmpty()) {
            // Depth-first. An IOException in any child ends the whole copy, and files already
            // written stay.
            return children.all { copy("$assetPath/$it", destination) }
        }
        // Keeps the asset path: "data/sub/b.txt" goes to destination/data/sub/b.txt.
        val target = File(destination, assetPath)
        target.parentFile?.mkdirs()
        // A path that is neither a folder nor a file throws FileNotFoundException here.
        assets.open(assetPath).use { input -> target.outputStream().use { input.copyTo(it) } }
        return true
    }
}
