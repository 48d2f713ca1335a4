/*
 * Saves a copy of an image file into the shared Pictures collection through MediaStore. It inserts
 * a row describing the file, copies the bytes into that row's output stream, and deletes the row
 * again when copying fails.
 */
package com.renratia.plugin

import android.app.Activity
import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.renratia.Logging
import java.io.File
import java.io.IOException

object AndroidGallery {
    private val TAG = AndroidGallery::class.java.simpleName

    /**
     * Copies the image at path into the gallery's album albumName (Pictures/albumName) through
     * MediaStore, under a name that starts with prefix.
     */
    @JvmStatic
    fun SavePhoto(activity: Activity, path: String, prefix: String, albumName: String) {
        val source = File(path)
        // A file without an extension counts as png, and "shot.JPG" gives "jpg", which also
        // selects the MIME type below.
        val extension = source.extension.ifEmpty { "png" }.lowercase()
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "${prefix}_${System.currentTimeMillis()}.$extension")
            put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$albumName")
        }
        val resolver = activity.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        // insert can return null; then no row was created and nothing needs undoing.
        if (uri == null) {
            Logging.logError(TAG, "SavePhoto -> The gallery did not take $path")
            return
        }
        try {
            resolver.openOutputStream(uri)!!.use { out -> source.inputStream().use { it.copyTo(out) } }
            Logging.log(TAG, "SavePhoto -> Saved $path as $uri")
        } catch (e: IOException) {
            Logging.logErrorWithException(TAG, "SavePhoto -> Failed to copy $path", e)
            // Removes the row inserted above, so a failed copy leaves no empty gallery entry.
            resolver.delete(uri, null, null)
        }
    }
}
