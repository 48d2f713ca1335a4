/*
 * Robolectric tests that start the game activity through GameHarness and check what it sets up and
 * how it routes the back button. The start test reads the content view, Unity's current activity,
 * the fragment manager and the log lines the shadow classes write. It then posts pause and resume
 * events on the default EventBus and expects Unity to log them in that order. The back test adds a
 * listener and then removes it, to see which of the two paths onBackPressed takes.
 */
package com.renratia

import com.renratia.activity.RenraTiaGameActivity
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.events.Events
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameActivityTest : GameHarness() {

    @Test
    fun startHostsUnityAndStartsTheParts() {
        val activity = startGame()

        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        // The Unity player must be the first child of the content frame, since other tests find it
        // at that position.
        assertTrue(content.getChildAt(0) is UnityPlayer)
        assertSame(activity, UnityPlayer.currentActivity)
        assertNull(activity.supportFragmentManager.findFragmentByTag(ExpansionFragment.TAG))
        assertEquals(listOf("Remote config state: SUCCESS"), logs("RenraTiaGameActivity").filter { it.startsWith("Remote config") })
        // The analytics user id must be exactly 64 lowercase hex characters, the same shape as the
        // sha256() output checked in RemoteConfigAnalyticsTest.
        assertTrue(logs("FirebaseAnalytics").any { Regex("setUserId\\([0-9a-f]{64}\\)").matches(it) })

        EventBus.getDefault().post(Events.PauseUnityEvent())
        EventBus.getDefault().post(Events.ResumeUnityEvent())
        // The Unity tag also holds UnitySendMessage lines, so an exact two-item list also means no
        // message was sent during start.
        assertEquals(listOf("pause()", "resume()"), logs("Unity"))
    }

    @Test
    fun backGoesToTheListenerFirst() {
        val activity = startGame()
        var asked = 0
        activity.setBackButtonListener(object : RenraTiaGameActivity.BackButtonListener {
            override fun onBackButtonPressed(): Boolean {
                asked++
                return true
            }
        })
        // A listener that returns true consumes the press, so it is asked once and the activity
        // keeps running.
        activity.onBackPressed()
        assertEquals(1, asked)
        assertFalse(activity.isFinishing)

        // With no listener, the press falls through to the default handling, which finishes the
        // activity.
        activity.setBackButtonListener(null)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
