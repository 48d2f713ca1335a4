/*
 * Robolectric tests for the video player that NativeBridge opens over the Unity player. The play
 * helper registers the file with ShadowMediaPlayer, runs the bridge call, and then fires the
 * texture surface's availability callback by hand. It returns the newest shadow player that the
 * create listener recorded. Tests then read the player state, the Unity pause and resume log
 * lines, and the will-appear and did-disappear messages. Calls too close together are dropped, so
 * tests move the clock one second between plays.
 */
package com.renratia

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Environment
import android.os.Looper
import android.view.TextureView
import android.view.View
import com.renratia.video.VideoPlayerProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest : GameHarness() {
    /**
     * Filled in creation order by the listener set in start(), so the last entry is the player
     * from the latest play.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    private lateinit var activity: Activity

    @Before
    fun start() {
        activity = startGame()
        // Registered after startGame, so only players created by the tests are recorded.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    /** The host's part: the media decoder knows the file, and the surface becomes available. */
    private fun play(file: String, start: () -> Unit): ShadowMediaPlayer? {
        // The path is the file under filesDir. MediaInfo gives a 3000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(activity.filesDir, file).path), ShadowMediaPlayer.MediaInfo(3000, 0))
        start()
        val surface = activity.findViewById<TextureView>(R.id.video_texture_surface)!!
        // No surface appears on its own here, so the test calls the listener with a 640 by 360
        // texture.
        surface.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 640, 360)
        idle()
        // Returns null when no player was created, as happens for a missing file.
        return players.lastOrNull()
    }

    private fun playerView(): View? = activity.findViewById(R.id.video_texture_container)

    @Test
    fun aVideoPlaysOverPausedUnityUntilClosed() {
        val player = play("clip.mp4") { NativeBridge.PlayMovieWithProperties("clip.mp4", 0f, 0f, 0f, 1f, 0f, 1) }!!
        // Playback goes through a copy in filesDir, and its content is checked here.
        assertEquals("clip", File(activity.filesDir, "clip.mp4").readText())
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertEquals(listOf("InvokeOnVideoWillAppear ok"), unityMessages())
        // Unity is paused while the video shows, and the filter drops the UnitySendMessage lines
        // that share the tag.
        assertEquals(listOf("pause()"), logs("Unity").filter { !it.startsWith("UnitySendMessage") })

        val close = activity.findViewById<View>(R.id.video_texture_close)!!
        assertEquals(View.VISIBLE, close.visibility)
        // Closing removes the player view, resumes Unity and sends the did-disappear message.
        close.performClick()
        assertNull(playerView())
        assertEquals(listOf("pause()", "resume()"), logs("Unity").filter { !it.startsWith("UnitySendMessage") })
        assertEquals(listOf("InvokeOnVideoWillAppear ok", "InvokeOnVideoDidDisappear ok"), unityMessages())
    }

    @Test
    fun aVideoWithinASecondOfTheLastIsDropped() {
        NativeBridge.PlayMovieWithProperties("clip.mp4", 0f, 0f, 0f, 1f, 0f, 1)
        // A second call 500 ms later is dropped and sends no message. After 1.1 s in all, the
        // intro call goes through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        NativeBridge.PlayMovieAsView("clip.mp4", 0f, 0f, 0f, 1f, 0f, 1, false)
        assertEquals(1, unityMessages().size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        NativeBridge.PlayIntroMovie("clip.mp4")
        assertEquals(listOf("InvokeOnVideoWillAppear ok", "InvokeOnVideoWillAppear ok"), unityMessages())
    }

    @Test
    fun introClosesOnTouchAndOthersOnFinishOrBack() {
        play("clip.mp4") { NativeBridge.PlayIntroMovie("clip.mp4") }
        // The intro closes on a tap on the touch receiver.
        activity.findViewById<View>(R.id.video_texture_touchreceiver)!!.performClick()
        assertNull(playerView())

        // One second on the clock between plays keeps each call outside the drop window.
        idle(1)
        // With closeOnFinish, the player closes itself once the 3000 ms clip ends, within the
        // three idle seconds.
        play("clip.mp4") { NativeBridge.PlayMovieAsView("clip.mp4", 0f, 0f, 0f, 1f, 0f, VideoPlayerProperties.AspectRatio.ASPECT_FILL.value, false, closeOnFinish = true) }
        idle(3)
        assertNull(playerView())

        idle(1)
        play("clip.mp4") { NativeBridge.PlayMovieWithProperties("clip.mp4", 0f, 0f, 0f, 1f, 0f, 1) }
        // Back closes the player both without and with media controls, and each of the four
        // closings sends one did-disappear message.
        activity.onBackPressed()
        assertNull(playerView())

        idle(1)
        play("clip.mp4") { NativeBridge.PlayMovieAsView("clip.mp4", 0f, 0f, 0f, 1f, 0f, 1, false, showMediaControls = true) }
        activity.onBackPressed()
        assertNull(playerView())
        assertEquals(4, unityMessages().count { it == "InvokeOnVideoDidDisappear ok" })
    }

    @Test
    fun aResizeAfterAPauseDoesNotJumpBackToThePausedPlace() {
        val player = play("clip.mp4") { NativeBridge.PlayMovieWithProperties("clip.mp4", 0f, 0f, 0f, 1f, 0f, 1) }!!
        idle(1)
        pauseAndResume(activity)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        // From here a seek stays pending, so it can be seen.
        player.seekDelay = -1
        idle(1)
        val surface = activity.findViewById<TextureView>(R.id.video_texture_surface)!!
        // A size change after pause and resume must not queue a seek, and pendingSeek of -1 means
        // none is waiting.
        surface.surfaceTextureListener!!.onSurfaceTextureSizeChanged(SurfaceTexture(false), 360, 640)
        assertEquals(-1, player.pendingSeek)
    }

    @Test
    fun aFileFoundNowhereEndsThePlayer() {
        // A file found neither in filesDir nor in the expansion file creates no player, yet both
        // messages are sent and Unity resumes.
        assertNull(play("nowhere.mp4") { NativeBridge.PlayMovieWithProperties("nowhere.mp4", 0f, 0f, 0f, 1f, 0f, 1) })
        assertNull(playerView())
        assertEquals(listOf("InvokeOnVideoWillAppear ok", "InvokeOnVideoDidDisappear ok"), unityMessages())
        assertTrue(logs("Unity").contains("resume()"))
    }

    @Test
    fun aFileOnlyInTheExpansionFileIsPlayedFromThere() {
        // The expansion file is a zip at the standard obb path, named
        // main.<version>.<package>.obb, with the movie under assets/.
        val obbDir = File(Environment.getExternalStorageDirectory(), "Android/obb/com.renratia").apply { mkdirs() }
        ZipOutputStream(File(obbDir, "main.1.com.renratia.obb").outputStream()).use {
            it.putNextEntry(ZipEntry("assets/movies/obb.mp4"))
            it.write("from the obb".toByteArray())
        }
        File(activity.filesDir, "movies").mkdirs()
        val player = play("movies/obb.mp4") { NativeBridge.PlayMovieWithProperties("movies/obb.mp4", 0f, 0f, 0f, 1f, 0f, 1) }!!
        // The entry is extracted into filesDir, and the player's data source points at that copy.
        assertEquals("from the obb", File(activity.filesDir, "movies/obb.mp4").readText())
        assertEquals(DataSource.toDataSource(File(activity.filesDir, "movies/obb.mp4").path), player.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
    }
}
