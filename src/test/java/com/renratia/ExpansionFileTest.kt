/*
 * Robolectric tests of the expansion-file check that runs when the game starts. Each test writes a
 * small obb file where the device would keep it and starts the game through GameHarness.startGame.
 * It then checks whether ExpansionFragment is still attached and what it shows. Without the file,
 * the check binds the download service and ends in the unlicensed state.
 */
package com.renratia

import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import android.widget.TextView
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.licensing.RenraTiaDownloaderService
import com.renratia.utils.TerriblyHackyFixes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExpansionFileTest : GameHarness() {

    @Before
    fun mountStorage() {
        // Every test starts with writable external storage; a test can change that state after
        // placing its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    /**
     * The file is named for main expansion version 1 of this package and holds only the text obb;
     * its folder is created first.
     */
    private fun placeObb(folder: String) = File(Environment.getExternalStorageDirectory(), "$folder/main.1.com.renratia.obb").apply {
        parentFile!!.mkdirs()
        writeText("obb")
    }

    @Test
    fun aPresentExpansionFileCompletesTheCheck() {
        TocaConfiguration.USES_APK_EXPANSION = true
        placeObb("Android/obb/com.renratia")
        val activity = startGame()
        // A found file makes the fragment report completion and the activity then removes it, so
        // neither the fragment nor its progress text remains.
        assertNull(activity.supportFragmentManager.findFragmentByTag(ExpansionFragment.TAG))
        assertNull(activity.findViewById(R.id.downloadingTextView))
    }

    @Test
    fun aFileTheDownloaderFindsOnReadOnlyStorageCompletesTheCheck() {
        TocaConfiguration.USES_APK_EXPANSION = true
        placeObb("Android/obb/com.renratia")
        // The file exists, but storage now reads as mounted read-only; the check must still
        // complete.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY)
        val activity = startGame()
        assertNull(activity.supportFragmentManager.findFragmentByTag(ExpansionFragment.TAG))
    }

    @Test
    fun aMissingExpansionFileIsRefusedByTheLicenceCheck() {
        TocaConfiguration.USES_APK_EXPANSION = true
        val app = RuntimeEnvironment.getApplication()
        // The host's part: binding reaches the download service.
        val service = Robolectric.setupService(RenraTiaDownloaderService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RenraTiaDownloaderService::class.java), service.onBind(Intent()))

        val activity = startGame()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(ExpansionFragment.TAG))
        // The check starts the download service, found here by its class name.
        assertEquals(RenraTiaDownloaderService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val text = activity.findViewById<TextView>(R.id.downloadingTextView)!!.text.toString()
        assertEquals(activity.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), text)
    }

    @Test
    fun thalesExpansionFileIsFoundWhereThatDevicePutsIt() {
        val activity = startGame()
        // Before a file is placed, the lookup finds nothing; afterwards it returns the placed
        // file's canonical path.
        assertEquals("", TerriblyHackyFixes.findThalesExpansionFile(activity))
        val obb = placeObb("thales/content")
        assertEquals(obb.canonicalPath, TerriblyHackyFixes.findThalesExpansionFile(activity))
    }
}
