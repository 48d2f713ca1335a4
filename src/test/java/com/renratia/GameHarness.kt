package com.renratia

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.renratia.activity.RenraTiaGameActivity
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * Starts the game activity as Android does and tears every started one down after the test, so the
 * plug-in's process-wide state (event bus, session count, rate limits) starts clean.
 */
abstract class GameHarness {
    private val controllers = mutableListOf<ActivityController<out android.app.Activity>>()

    fun startGame(): RenraTiaGameActivity {
        // The test clock starts near zero: NativeBridge's last launches go far into the past.
        NativeBridge::class.java.declaredFields.filter { it.name.startsWith("last") }.forEach {
            it.isAccessible = true
            // A null receiver means these fields are static, so they outlive a test; each start
            // resets them.
            it.setLong(null, -1_000_000L)
        }
        val controller = Robolectric.buildActivity(RenraTiaGameActivity::class.java).setup()
        controllers += controller
        // Runs the start-up work posted to the main thread before the test looks at the activity.
        idle()
        return controller.get()
    }

    /** The player leaves the game for a moment and comes back. */
    fun pauseAndResume(activity: android.app.Activity) {
        // first throws if the activity was not started through this harness.
        controllers.first { it.get() === activity }.pause().resume()
        idle()
    }

    /** Leaves the activity as Android does when the player leaves it. */
    fun stopGame(activity: android.app.Activity) {
        val controller = controllers.first { it.get() === activity }
        controller.pause().stop().destroy()
        controllers.remove(controller)
        idle()
    }

    @After
    fun stopGames() {
        // reversed() is a copy, so stopGame can remove from controllers inside the loop; the
        // newest activity stops first.
        controllers.reversed().forEach { stopGame(it.get()) }
        // Tests change these static settings; put back the defaults for the next test.
        TocaConfiguration.platform = TocaConfiguration.Platform.GooglePlay
        TocaConfiguration.USES_APK_EXPANSION = false
    }

    fun idle(seconds: Long = 0) {
        // With zero seconds this still runs every task already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    /** Runs the main thread in 50 ms steps until the condition holds, for work off the main thread. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // At most 200 rounds: about 4 s of real sleep and 10 s of looper time before it gives up.
        repeat(200) {
            if (condition()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /** What Unity received through UnitySendMessage, as "method parameter". */
    fun unityMessages(): List<String> = ShadowLog.getLogsForTag("Unity")
        .map { it.msg }
        .filter { it.startsWith("UnitySendMessage") }
        .map { it.removePrefix("UnitySendMessage(TocaGrowTool, ").removeSuffix(")").replace(", ", " ") }

    fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

    fun <T : View> viewsOf(root: View, type: Class<T>): List<T> = when {
        // A matching view is returned without searching its children.
        type.isInstance(root) -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { viewsOf(root.getChildAt(it), type) }
        else -> emptyList()
    }

    /**
     * Matched by the resource the drawable was created from; the first match in depth-first order
     * wins.
     */
    fun imageViewShowing(root: View, drawable: Int): ImageView? = viewsOf(root, ImageView::class.java)
        .firstOrNull { it.drawable != null && shadowOf(it.drawable).createdFromResId == drawable }
}
