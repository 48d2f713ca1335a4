/*
 * Drives the game's NativeBridge under Robolectric and checks both what appears on screen and the
 * list that unityMessages returns. Every test begins with startGame. The web view tests find
 * WebView instances by walking the activity's decor view. They then compare the shadow's last
 * loaded URL and its client's link handling against the expected messages. One test points the
 * view at a loopback port with no listener, and another sets the platform to Nextbook so that a
 * confirmation dialog comes first. The settings test builds TocaSettingsActivity from the intent
 * the game activity started and reads its text views in order.
 */
package com.renratia

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renratia.activity.TocaSettingsActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class WebViewAndSettingsTest : GameHarness() {
    /**
     * Set only by serve. It stays null in tests that never call serve, which is why stopServer
     * uses a null-safe call.
     */
    private var server: HttpServer? = null

    /**
     * Binds a loopback HTTP server to port 0, so the system picks a free port, and returns that
     * port. It answers every path with 200 and no body (length -1).
     */
    private fun serve(): Int {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        return server!!.address.port
    }

    @After
    fun stopServer() {
        // A delay of zero stops the server at once and frees the port before the next test.
        server?.stop(0)
    }

    private fun webViews(activity: Activity) = viewsOf(activity.window.decorView, WebView::class.java)

    /**
     * Silences the deprecation warning for the String overload of shouldOverrideUrlLoading.
     */
    @Suppress("DEPRECATION")
    @Test
    fun aPageShowsWithTheHomeButtonParameterUntilClosed() {
        val activity = startGame()
        val url = "http://127.0.0.1:${serve()}/page"
        NativeBridge.OpenWebView(url, "WebAppear", "WebGone", true, true, true)
        // The view is not added synchronously. A server that does not answer leads to no view at
        // all, as the third test shows.
        waitFor("the web view") { webViews(activity).isNotEmpty() }
        val web = webViews(activity).single()
        assertEquals("$url?nativeHomeButton=true", shadowOf(web).lastLoadedUrl)
        assertEquals(listOf("WebAppear ok"), unityMessages())

        // True means the client keeps the link from the WebView. Here the custom scheme is kept,
        // and the https link is left to load.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "custom://x"))
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://example.org/next"))
        // A second open while a page is showing adds nothing for Again or AgainGone. The list only
        // gains the custom-link report.
        NativeBridge.OpenWebView(url, "Again", "AgainGone", true, true, false)
        assertEquals(listOf("WebAppear ok", "OnWebViewCustomLink custom://x"), unityMessages())

        (web.parent as ViewGroup).getChildAt(1).performClick()
        // Clicking the child at index 1 of the WebView's parent closes the page. The disappear
        // callback is then the last message.
        assertTrue(webViews(activity).isEmpty())
        assertEquals("WebGone ok", unityMessages().last())
    }

    @Suppress("DEPRECATION")
    @Test
    fun customLinksLoadAndBackClosesWithoutTheOptions() {
        val activity = startGame()
        // With all flags false, the URL loads exactly as given and custom schemes are not
        // intercepted.
        NativeBridge.OpenWebView("https://example.org/page?lang=sv", "A", "B", false, false, false)
        val web = webViews(activity).single()
        assertEquals("https://example.org/page?lang=sv", shadowOf(web).lastLoadedUrl)
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "custom://x"))
        // Back closes the web view but must not finish the game activity.
        activity.onBackPressed()
        assertTrue(webViews(activity).isEmpty() && !activity.isFinishing)
        assertEquals(listOf("A ok", "B ok"), unityMessages())
    }

    @Test
    fun aServerThatDoesNotAnswerShowsNothing() {
        val activity = startGame()
        // Opening and closing a socket yields a port that was free, so nothing listens on it when
        // the page is requested.
        val port = ServerSocket(0).use { it.localPort }
        NativeBridge.OpenWebView("http://127.0.0.1:$port/page", "WebAppear", "WebGone", false, false, true)
        waitFor("the disappear callback") { unityMessages().contains("WebGone ok") }
        assertTrue(webViews(activity).isEmpty())
    }

    @Test
    fun nextbookAsksFirstAndAPauseDismissesThePrompt() {
        // Set before startGame, so the game starts as Nextbook.
        TocaConfiguration.platform = TocaConfiguration.Platform.Nextbook
        val activity = startGame()
        // Lets pending work run, asks to open a page, and returns the newest dialog, which must be
        // showing.
        fun prompt(): AlertDialog {
            idle(3)
            NativeBridge.OpenWebView("https://example.org/", "WebAppear", "WebGone", false, false, false)
            return (ShadowDialog.getLatestDialog() as AlertDialog).also { assertTrue(it.isShowing) }
        }
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1, webViews(activity).size)
        activity.onBackPressed()
        // Declining opens nothing but still sends the disappear callback. That makes the list
        // WebAppear, WebGone (from back), WebGone.
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("WebAppear ok", "WebGone ok", "WebGone ok"), unityMessages())
        // Cancelling also sends the disappear callback, taking the count from 3 to 4.
        prompt().cancel()
        idle()
        assertEquals(4, unityMessages().size)

        // Each pause and resume dismisses the showing prompt and adds one disappear callback. So 4
        // + 2 = 6 messages: one WebAppear ok and five WebGone ok.
        repeat(2) {
            val dialog = prompt()
            pauseAndResume(activity)
            assertFalse(dialog.isShowing)
        }
        assertEquals(listOf("WebAppear ok") + List(5) { "WebGone ok" }, unityMessages())
    }

    @Test
    fun settingsShowWhatUnitySends() {
        val game = startGame()
        // Each JSON key becomes a "key: value" line in order, followed by the version,
        // cross-promotion and parents lines, for five text views in all.
        NativeBridge.ShowSettings("""{"music":true,"language":"sv"}""", "2.1", "full", "https://example.org/parents")
        // Robolectric only records started intents, so the test builds the settings activity
        // itself from the one the game started.
        val settings = Robolectric.buildActivity(TocaSettingsActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        val lines = viewsOf(settings.window.decorView, TextView::class.java)
        assertEquals(
            listOf("music: true", "language: sv", "Version 2.1", "Cross-promotion: full", "For parents: https://example.org/parents"),
            lines.map { it.text.toString() }
        )
        // The last line, the parents link, opens its URL with an ACTION_VIEW intent.
        lines.last().performClick()
        val link = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(Uri.parse("https://example.org/parents"), link.data)
        settings.onBackPressed()
        assertTrue(settings.isFinishing)

        // Text that is not JSON yields no setting lines, leaving only the three fixed ones.
        NativeBridge.ShowSettings("not json", "2.1", "full", "https://example.org/parents")
        val plain = Robolectric.buildActivity(TocaSettingsActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        assertEquals(3, viewsOf(plain.window.decorView, TextView::class.java).size)
    }
}
