/*
 * Robolectric tests for the views laid over the Unity player: the settings, grown-ups and promo
 * tiles, the toast, view helpers and the media controller seek bar. Tiles are switched on through
 * NativeBridge, then found in the decor view by the drawable resource they show. Taps are checked
 * through the UnitySendMessage lines the harness collects. The promo tests serve a PNG from a
 * local HttpServer on a free port, which the @After method stops. Idling the main looper moves
 * animations and delayed work forward.
 */
package com.renratia

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import com.renratia.utils.TerriblyHackyFixes
import com.renratia.utils.ViewUtil
import com.renratia.view.TBMediaController
import com.renratia.view.TocaToast
import com.sun.net.httpserver.HttpServer
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class TilesToastViewsTest : GameHarness() {
    /**
     * Set only by servePromo, so it stays null in tests that serve nothing and stopServer must
     * allow for that.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /**
     * Tiles are placed by FrameLayout gravity, so this cast fails for a view with any other kind
     * of layout params.
     */
    private fun gravityOf(tile: View) = (tile.layoutParams as FrameLayout.LayoutParams).gravity

    /**
     * This is the same lookup GameActivityTest checks: the first child of the content frame.
     */
    private fun unityPlayer(activity: Activity) = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as UnityPlayer

    @Test
    fun settingsAndGrownupsTilesShowAndSendTaps() {
        val activity = startGame()
        // idle() after the toggles lets any posted view work run before the tiles are looked up.
        NativeBridge.ToggleSettings(true)
        NativeBridge.ToggleGrownups(true)
        idle()
        val settings = imageViewShowing(activity.window.decorView, R.drawable.settings)!!
        val grownups = imageViewShowing(activity.window.decorView, R.drawable.forgrownups)!!
        // The tiles are children of the Unity player itself, with settings in the top right corner
        // and grown-ups in the top left.
        assertSame(unityPlayer(activity), settings.parent)
        assertEquals(Gravity.TOP or Gravity.RIGHT, gravityOf(settings))
        assertEquals(Gravity.TOP or Gravity.LEFT, gravityOf(grownups))

        // Taps in the first second after start count as none.
        settings.performClick()
        assertEquals(emptyList<String>(), unityMessages())
        // Two seconds on the clock move past the first second, so the taps after this are passed
        // on.
        idle(2)
        settings.performClick()
        grownups.performClick()
        // Each tap sends its own Unity method with the parameter OK, in tap order.
        assertEquals(listOf("OnSettingsTap OK", "OnParentsTap OK"), unityMessages())

        // With the GUI disabled, taps are dropped and both tiles go to half alpha, so the message
        // count stays at 2.
        NativeBridge.ToggleGuiEnabled(false)
        idle()
        settings.performClick()
        grownups.performClick()
        assertEquals(listOf(0.5f, 0.5f), listOf(settings.alpha, grownups.alpha))
        assertEquals(2, unityMessages().size)
        // Enabling restores full alpha, and taps count again, which gives a third message.
        NativeBridge.ToggleGuiEnabled(true)
        idle()
        settings.performClick()
        assertEquals(listOf(1f, 3), listOf(settings.alpha, unityMessages().size))

        // Turning a tile off sets the same view reference to GONE.
        NativeBridge.ToggleSettings(false)
        idle()
        assertEquals(View.GONE, settings.visibility)
    }

    @Test
    fun nextbookShowsItsOwnGrownupsImage() {
        // The platform is set before startGame so the activity starts with it. The harness resets
        // it to GooglePlay after the test.
        TocaConfiguration.platform = TocaConfiguration.Platform.Nextbook
        val activity = startGame()
        NativeBridge.ToggleGrownups(true)
        idle()
        assertTrue(imageViewShowing(activity.window.decorView, R.drawable.forparents_jp) != null)
    }

    private fun servePromo(activity: Activity): String {
        // The raw bytes of the settings drawable serve as the image body.
        val png = activity.resources.openRawResource(R.drawable.settings).use { it.readBytes() }
        // Port 0 asks the system for a free port, which is read back through address.port to build
        // the URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Only this path answers. Other paths get HttpServer's 404, which the failed-download
            // test relies on.
            createContext("/promo.png") {
                it.sendResponseHeaders(200, png.size.toLong())
                it.responseBody.use { body -> body.write(png) }
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}"
    }

    @Test
    fun promoTileSlidesInFromTheDownloadAndOut() {
        val activity = startGame()
        NativeBridge.TogglePromo(true, servePromo(activity) + "/promo.png")
        idle()
        // The promo tile is the only ImageView under the Unity player, because settings and
        // grown-ups were never switched on here.
        val promo = viewsOf(unityPlayer(activity), ImageView::class.java).single()
        // The download runs off the main thread, so the test polls until the tile reaches full
        // alpha.
        waitFor("the promo image") { promo.alpha == 1f }
        idle(2)
        val root = unityPlayer(activity)
        // After sliding in, the tile sits in the bottom right corner of the Unity player, with y
        // allowed a one-pixel difference.
        assertEquals((root.width - promo.width).toFloat(), promo.x)
        assertEquals((root.height - promo.height).toFloat(), promo.y, 1f)

        promo.performClick()
        assertEquals(listOf("OnPromoTap OK"), unityMessages())

        // Switching off slides the tile down until its top reaches the bottom edge or goes past
        // it.
        NativeBridge.TogglePromo(false, "")
        idle(2)
        assertTrue(promo.y >= root.height - 1)
    }

    @Test
    fun aPromoThatFailsToDownloadLeavesNoTile() {
        val activity = startGame()
        NativeBridge.TogglePromo(true, servePromo(activity) + "/missing.png")
        // Waits for the PromoTile log of the failed download, then expects every ImageView to stay
        // at alpha 0.
        waitFor("the failed download") { logs("PromoTile").any { it.startsWith("downloadImage -> Failed") } }
        idle(2)
        assertTrue(viewsOf(unityPlayer(activity), ImageView::class.java).all { it.alpha == 0f })
    }

    @Test
    fun toastShowsReplacesAndGoes() {
        val activity = startGame()
        TocaToast.getInstance().toastMessage(activity, "Saved", TocaToast.ToastIcon.OK, 0)
        idle()
        val message = activity.findViewById<TextView>(R.id.toca_toast_message)!!
        val icon = activity.findViewById<ImageView>(R.id.toca_toast_icon)!!
        // The toast's container is anchored at the bottom centre and shows the icon that matches
        // ToastIcon.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, gravityOf(message.parent as View))
        assertEquals(R.drawable.toast_ok, shadowOf(icon.drawable).createdFromResId)

        // A second message while the first is still shown reuses the same views, with the text and
        // icon changed in place.
        TocaToast.getInstance().toastMessage(activity, "Failed", TocaToast.ToastIcon.FAIL, 0)
        idle()
        assertEquals("Failed", message.text.toString())
        assertEquals(R.drawable.toast_fail, shadowOf(icon.drawable).createdFromResId)
        // Three more seconds remove the toast from the view tree.
        idle(3)
        assertNull(activity.findViewById(R.id.toca_toast_message))

        // Icon visibility follows each message, even on reused views: NONE hides it and OK shows
        // it again.
        TocaToast.getInstance().toastMessage(activity, "Plain", TocaToast.ToastIcon.NONE, 0)
        idle()
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.toca_toast_icon)!!.visibility)
        TocaToast.getInstance().toastMessage(activity, "Saved", TocaToast.ToastIcon.OK, 0)
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.toca_toast_icon)!!.visibility)
        TocaToast.getInstance().toastMessage(activity, "Plain", TocaToast.ToastIcon.NONE, 0)
        idle()
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.toca_toast_icon)!!.visibility)

        // A message that comes while the toast fades out gets a toast of its own, which stays.
        Handler(Looper.getMainLooper()).postDelayed({
            TocaToast.getInstance().toastMessage(activity, "Again", TocaToast.ToastIcon.OK, 0)
        }, 2100)
        // At 2.1 s the earlier toast is fading, and after this only one message view is left,
        // holding the new text.
        idle(3)
        val toasts = viewsOf(activity.window.decorView, TextView::class.java).filter { it.id == R.id.toca_toast_message }
        assertEquals(listOf("Again"), toasts.map { it.text.toString() })
        idle(3)
    }

    @Test
    fun viewHelpersAndTheOverlayFix() {
        val activity = startGame()
        val root = unityPlayer(activity)
        // The helpers treat the Unity player as the root container, and the leaf view of the
        // content frame is the player's first child.
        assertSame(root, ViewUtil.getRootContainer(activity))
        assertSame(root.getChildAt(0), ViewUtil.getLeafView(activity.findViewById(android.R.id.content)))
        assertEquals(root.height, ViewUtil.getViewDimension(root).y)
        val metrics = activity.resources.displayMetrics
        // getScreenResolution returns width and height as an android.util.Pair equal to the
        // display metrics.
        assertEquals(android.util.Pair(metrics.widthPixels, metrics.heightPixels), ViewUtil.getScreenResolution(activity))

        // The fix adds an ImageView with the x86 drawable to the Unity player at alpha 0.1.
        TerriblyHackyFixes.viewOverlayAlphaBug(activity)
        val pixel = imageViewShowing(activity.window.decorView, R.drawable.x86)!!
        assertSame(root, pixel.parent)
        assertEquals(0.1f, pixel.alpha)
    }

    @Test
    fun theSeekBarSeeksOnceTheLengthIsKnown() {
        val activity = startGame()
        val parent = FrameLayout(activity)
        val video = VideoView(activity)
        parent.addView(video)
        // The controller adds its layout to parent, so the seek bar is looked up there.
        val controller = TBMediaController(parent, video, activity)
        val seekBar = parent.findViewById<SeekBar>(R.id.mediacontroller_seekbar)!!

        // Until the length is set, a progress change does not move the video.
        seekBar.progress = 100
        assertEquals(0, video.currentPosition)
        // With 90000 ms set, progress 250 seeks to 22500 ms, which is 250/1000 of the length and
        // implies a bar maximum of 1000.
        controller.setVideoLengthMillis(90000)
        seekBar.progress = 250
        assertEquals(22500, video.currentPosition)

        // The player drags the bar while the video plays.
        video.start()
        val drag = shadowOf(seekBar).onSeekBarChangeListener
        // Starting a drag pauses playback and ending it resumes, so a video that was playing keeps
        // playing after the seek.
        drag.onStartTrackingTouch(seekBar)
        assertEquals(false, video.isPlaying)
        drag.onStopTrackingTouch(seekBar)
        assertTrue(video.isPlaying)
    }
}
