/*
 * Robolectric tests of the plug-in's smaller NativeBridge calls and helpers, each starting the
 * game through GameHarness where an activity is needed. They cover copying streaming assets,
 * saving images to the gallery, logging calls, dialogs and toasts, and declared orientation
 * support. They also cover Moshi decoding of Dynamic, reflective class loading, and coroutine
 * scopes that end with their owner. Gallery serves MediaStore's authority so that image inserts
 * have somewhere to go.
 */
package com.renratia

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.provider.MediaStore
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import com.renratia.concurrency.ClosableScope
import com.renratia.concurrency.LifecycleScope
import com.renratia.extensions.alertFirebase
import com.renratia.extensions.alertYesOrNo
import com.renratia.extensions.getMetaData
import com.renratia.extensions.supportsOrientation
import com.renratia.extensions.toast
import com.renratia.utils.Dynamic
import com.renratia.utils.loadInstance
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Answers every insert with the given URI plus id 1, so the test can register an output stream for
 * that fixed row in advance; the other operations do nothing.
 */
class Gallery : ContentProvider() {
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, 1)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}

@RunWith(RobolectricTestRunner::class)
class FilesAndCallsTest : GameHarness() {

    @Test
    fun streamingAssetsAreCopiedWithTheirFolders() {
        val activity = startGame()
        val destination = File(activity.cacheDir, "out")
        // A folder copy keeps its layout under the destination: data/a.txt and data/sub/b.txt end
        // up at the same relative paths.
        assertTrue(NativeBridge.CopyStreamingAssetToDestination("data", destination.path))
        assertEquals("alpha\n", File(destination, "data/a.txt").readText())
        assertEquals("beta\n", File(destination, "data/sub/b.txt").readText())

        // A single file is copied as well, into filesDir under its asset path.
        assertTrue(NativeBridge.CopyStreamingAssetToInternalStorage("data/sub/b.txt"))
        assertEquals("beta\n", File(activity.filesDir, "data/sub/b.txt").readText())

        // An asset that is neither a folder nor a file gives false rather than an exception.
        assertFalse(NativeBridge.CopyStreamingAssetToDestination("missing", destination.path))
    }

    @Test
    fun savedImagesGoToTheGalleryAlbum() {
        val activity = startGame()
        val png = File(activity.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // The device's gallery: a provider for MediaStore's authority.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val gallery = ByteArrayOutputStream()
        // The registered stream catches the bytes written to row 1.
        shadowOf(activity.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery)

        NativeBridge.SaveImage(png.path, "Album", "shot")

        // single() also checks that exactly one row was inserted.
        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertEquals("Pictures/Album", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // The display name must be shot_, then digits, then .png; the digits vary from run to run,
        // hence the pattern.
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("shot_\\d+\\.png")))
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals(listOf<Byte>(1, 2, 3, 4), gallery.toByteArray().toList())
    }

    @Test
    fun smallCallsAnswer() {
        startGame()
        // GetSdkLevel must report 35 under this test setup.
        assertEquals(35, NativeBridge.GetSdkLevel())
        NativeBridge.ShowFlightCloseButton()
        // The only effect checked is a single log line under the NativeBridge tag that starts with
        // ShowFlight.
        assertEquals(listOf("ShowFlightCloseButton only implemented on Panasonic branches"), logs("NativeBridge").filter { it.startsWith("ShowFlight") })
    }

    @Test
    fun dialogsRunTheirOwnCallbacks() {
        val activity = startGame()
        val chosen = mutableListOf<String>()
        activity.alertYesOrNo("Title", "Question?", "Yes", { chosen += "yes" }, "No", { chosen += "no" })
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Question?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Title", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // Tapping the negative button runs only its own callback; the list is checked after
        // idle().
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("no"), chosen)

        // Tapping this dialog's positive button runs the first callback.
        activity.alertFirebase({ chosen += "production" }, { chosen += "staging" })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        activity.alertFirebase({ chosen += "production" }, { chosen += "staging" })
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancelling the dialog, rather than tapping a button, runs the second callback, which
        // gives the final list no, production, staging.
        dialog.cancel()
        idle()
        assertEquals(listOf("no", "production", "staging"), chosen)

        activity.toast("Hello")
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
        // The manifest's meta-data must carry unityplayer.UnityActivity set to true.
        assertTrue(activity.getMetaData()!!.getBoolean("unityplayer.UnityActivity"))
    }

    @Test
    fun orientationSupportFollowsTheDeclaredOrientation() {
        val activity = startGame()
        // Rewrites the activity's declared orientation in the shadow package manager, which the
        // later supportsOrientation calls read.
        fun declare(orientation: Int) {
            val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
            info.screenOrientation = orientation
            shadowOf(activity.packageManager).addOrUpdateActivity(info)
        }
        // Declared in the manifest: sensorLandscape.
        assertFalse(activity.supportsOrientation(Configuration.ORIENTATION_PORTRAIT))
        assertTrue(activity.supportsOrientation(Configuration.ORIENTATION_LANDSCAPE))

        declare(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        assertTrue(activity.supportsOrientation(Configuration.ORIENTATION_PORTRAIT))
        assertFalse(activity.supportsOrientation(Configuration.ORIENTATION_LANDSCAPE))

        declare(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        assertTrue(activity.supportsOrientation(Configuration.ORIENTATION_LANDSCAPE))

        // Full sensor allows every orientation, ORIENTATION_UNDEFINED included.
        declare(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
        assertTrue(activity.supportsOrientation(Configuration.ORIENTATION_PORTRAIT))
        assertTrue(activity.supportsOrientation(Configuration.ORIENTATION_LANDSCAPE))
        assertTrue(activity.supportsOrientation(Configuration.ORIENTATION_UNDEFINED))
    }

    @Test
    fun dynamicJsonNeedsItsData() {
        val adapter = Moshi.Builder().build().adapter(Dynamic::class.java)
        val dynamic = adapter.fromJson("""{"data":{"a":1},"other":2}""")!!
        // Moshi reads JSON numbers into an untyped map as Double, so 1 comes back as 1.0. The
        // unknown field other is dropped and does not come back in toJson.
        assertEquals(mapOf("a" to 1.0), dynamic.data)
        assertEquals("""{"data":{"a":1.0}}""", adapter.toJson(dynamic))
        // data is required: leaving it out and setting it to null both throw JsonDataException.
        assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"other":1}""") }
        assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"data":null}""") }
    }

    @Test
    fun classLoadingAndScopes() {
        // loadInstance gives an instance only when the class exists and fits the requested type; a
        // missing class, or a HashMap requested as a List, gives null.
        assertTrue(loadInstance("java.util.ArrayList", List::class.java) is ArrayList<*>)
        assertNull(loadInstance("com.renratia.NoSuchClass", List::class.java))
        assertNull(loadInstance("java.util.HashMap", List::class.java))

        val closable = ClosableScope()
        val closableJob = closable.launch { delay(Long.MAX_VALUE) }
        val activity = startGame()
        val lifecycleScope = LifecycleScope()
        activity.lifecycle.addObserver(lifecycleScope)
        val lifecycleJob = lifecycleScope.launch { delay(Long.MAX_VALUE) }
        idle()
        // onDestroy on a ClosableScope cancels its jobs at once, while the LifecycleScope job
        // keeps running until its activity is destroyed.
        closable.onDestroy()
        assertTrue(closableJob.isCancelled)
        assertFalse(lifecycleJob.isCancelled)
        // Stopping the game drives the lifecycle to DESTROYED, and the observing LifecycleScope
        // responds by cancelling its job.
        stopGame(activity)
        assertEquals(Lifecycle.State.DESTROYED, activity.lifecycle.currentState)
        assertTrue(lifecycleJob.isCancelled)
    }
}
