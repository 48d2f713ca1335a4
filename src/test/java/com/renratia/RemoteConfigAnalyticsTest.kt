/*
 * Robolectric tests for the remote config, Firebase analytics and Adjust helpers, driven through
 * NativeBridge and the managers after the harness starts the game. Firebase and Adjust calls show
 * up as log lines under their own tags, so each test checks those strings. Remote config values
 * come from a default set until a fetch reads the cloud file in the app's files directory. The
 * state callback must report SUCCESS exactly once, after the looper has run.
 */
package com.renratia

import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.renratia.extensions.toFirebaseValidString
import com.renratia.plugin.AdjustHelper
import com.renratia.plugin.FirebaseAnalyticsManager
import com.renratia.tracking.AdjustProperties
import com.renratia.utils.RemoteConfigManager
import com.renratia.utils.RemoteConfigState
import com.renratia.utils.parseConfigFile
import com.renratia.utils.sha256
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RemoteConfigAnalyticsTest : GameHarness() {

    @Test
    fun remoteConfigGivesDefaultsThenTheFetchedValues() {
        val activity = startGame()
        // Both sides go through JSONObject.toString, so key order and value types must match the
        // defaults exactly.
        assertEquals(
            JSONObject("""{"welcome_message":"Hello","promo_enabled":true,"max_tiles":3}""").toString(),
            JSONObject(NativeBridge.GetRemoteConfigs(activity)).toString()
        )

        // The fetch reads key=value lines from this file, and max_tiles must come back as the
        // number 7, not the string.
        File(activity.filesDir, FirebaseRemoteConfig.CLOUD_FILE).writeText("welcome_message=Hej\nmax_tiles=7\n")
        NativeBridge.QaToolFetchAndActivateRemoteConfig(activity)
        idle()
        val configs = JSONObject(NativeBridge.GetRemoteConfigs(activity))
        assertEquals("Hej", configs.get("welcome_message"))
        assertEquals(7, configs.get("max_tiles"))

        // The installation id must be non-empty and stay the same across calls.
        val id = NativeBridge.GetFirebaseInstallationID(activity)
        assertTrue(id.isNotEmpty() && NativeBridge.GetFirebaseInstallationToken(activity).isNotEmpty())
        assertEquals(id, NativeBridge.GetFirebaseInstallationID(activity))
        assertEquals("project-id-unidentified", NativeBridge.QaToolGetFirebaseProjectName(activity))
    }

    @Test
    fun successIsReportedOnlyOnceAllThreeAreIn() {
        val app = startGame().application
        val states = mutableListOf<RemoteConfigState>()
        val manager = RemoteConfigManager(app)
        // The callback must not run inside initConfig itself, and SUCCESS arrives only once the
        // main looper runs the queued work.
        manager.initConfig(FirebaseApp.initializeApp(app)) { states += it }
        assertEquals(emptyList<RemoteConfigState>(), states)
        idle()
        assertEquals(listOf(RemoteConfigState.SUCCESS), states)

        // A later token refresh (debug logging) runs no second report.
        ShadowLog.setLoggable("RenraTia", Log.DEBUG)
        // The token is read before the call so that the refresh shows up as a changed value.
        val token = manager.firebaseInstallationToken
        manager.getRemoteConfigs()
        idle()
        assertNotEquals(token, manager.firebaseInstallationToken)
        assertEquals(listOf(RemoteConfigState.SUCCESS), states)
    }

    @Test
    fun unknownKeysAndTypesGiveEmptyValues() {
        val app = startGame().application
        val manager = RemoteConfigManager.getInstance(app)
        // A missing key yields an empty string rather than null or an exception, and a boolean
        // default keeps its type.
        assertEquals("", manager.getRemoteConfig("no_such_key"))
        assertEquals(true, manager.getRemoteConfig("promo_enabled"))

        // The config format is key;Type;value per line. A Date type gives an empty value, a line
        // without that shape is dropped, and Number values parse to Long.
        manager.defaultConfig = parseConfigFile("when;Date;today\nnot a config line\nmax_tiles;Number;3\n".byteInputStream())
        assertEquals(mapOf("when" to "", "max_tiles" to 3L), manager.getRemoteConfigs())
    }

    @Test
    fun eventsGoToAnalyticsWithValidNamesAndCutValues() {
        startGame()
        val longName = "x".repeat(250)
        // The space in the event name becomes an underscore, and the 250-character string value
        // must be cut to 100 characters in the bundle.
        FirebaseAnalyticsManager.trackEventWithProperties("level done", """{"score":3,"name":"$longName"}""")
        // Blank properties still log the event with an empty bundle. Malformed JSON logs no event
        // and writes a JSONException line under the manager's tag instead.
        FirebaseAnalyticsManager.trackEventWithProperties("level done", " ")
        FirebaseAnalyticsManager.trackEventWithProperties("level done", "{not json")

        val events = logs("FirebaseAnalytics").filter { it.startsWith("logEvent") }
        assertEquals(2, events.size)
        assertTrue(events[0].startsWith("logEvent(level_done, Bundle[{"))
        assertTrue(events[0].contains("score=3") && Regex("name=x{100}[,}]").containsMatchIn(events[0]))
        assertEquals("logEvent(level_done, Bundle[{}])", events[1])
        assertTrue(logs(FirebaseAnalyticsManager.TAG).any { it.startsWith("JSONException - Event=level done") })
    }

    @Test
    fun firebaseNamesAndTheHash() {
        // The space becomes an underscore, the leading digit is dropped, and both the hyphen and
        // the exclamation mark become underscores. Long names are cut to 40 characters.
        assertEquals("App_Closed", toFirebaseValidString("App Closed"))
        assertEquals("st_level_", toFirebaseValidString("1st-level!"))
        assertEquals(40, toFirebaseValidString("a".repeat(50)).length)
        // A SHA-256 digest is 64 hex characters, also when it starts with zeros.
        assertEquals("00e9f8fe6daf9096e3cbabd96376847a424cc8e8d841b35e53e88e4573ce1b9b", "id1671".sha256())
    }

    @Test
    fun appClosedWhenTheLastTrackedActivityStops() {
        // Both activities are tracked together, and App_Closed is logged only when the second, the
        // last one running, stops.
        val first = startGame()
        val second = startGame()
        stopGame(first)
        assertEquals(0, logs("FirebaseAnalytics").count { it.startsWith("logEvent(App_Closed") })
        stopGame(second)
        assertEquals(1, logs("FirebaseAnalytics").count { it.startsWith("logEvent(App_Closed") })
    }

    @Test
    fun adjustGetsTokenRevenueAndCurrency() {
        // No activity is started here, and the purchase must show up as a single Adjust log line
        // with token, revenue and currency.
        AdjustHelper.trackAdjustPurchaseEvent("tok", 0.99, "EUR")
        assertEquals(listOf("trackEvent(token=tok, revenue=0.99, currency=EUR)"), logs("Adjust"))
        // Null fields of AdjustProperties serialize as empty strings under capitalized keys.
        val json = JSONObject(AdjustProperties(null, "c", null, "n").toJSON())
        assertEquals(listOf("", "c", "", "n"), listOf("Adgroup", "Campaign", "Creative", "Network").map { json.getString(it) })
    }
}
