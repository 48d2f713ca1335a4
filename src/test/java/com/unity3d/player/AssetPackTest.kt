/*
 * Checks AssetPackManagerWrapper's bridge against an AssetPackManager that fetches packs from
 * <files dir>/assetpack-store. Before each test, a one-file pack named level1 is written there and
 * the wrapper's static instance is cleared. The callbacks record their arguments as strings, which
 * idle() lets the main thread deliver.
 */
package com.unity3d.player

import com.renratia.GameHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AssetPackTest : GameHarness() {
    private lateinit var bridge: AssetPackBridge
    private val updates = mutableListOf<String>()
    /**
     * Keeps name, status and error code, and ignores the other three arguments.
     */
    private val downloads = IAssetPackManagerDownloadStatusCallback { name, status, _, _, _, error -> updates += "$name $status $error" }
    private val queries = mutableListOf<String>()
    private val query = IAssetPackManagerStatusQueryCallback { total, names, statuses, errors ->
        queries += "$total ${names.toList()} ${statuses.toList()} ${errors.toList()}"
    }

    @Before
    fun storeHoldsLevel1() {
        val activity = startGame()
        // One three-byte file ("map"), so the pack's size is 3.
        File(activity.filesDir, "assetpack-store/level1/maps/a.txt").apply { parentFile!!.mkdirs() }.writeText("map")
        // Clearing the static field makes getInstance build a bridge for this test's activity
        // rather than reuse an earlier one.
        AssetPackManagerWrapper::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        bridge = AssetPackManagerWrapper.getInstance(activity)
    }

    @Test
    fun aPackIsFetchedFromTheStoreAndRemoved() {
        bridge.requestDownloadStatus(arrayOf("level1"), downloads)
        idle()
        // Statuses 1 to 4 (pending, downloading, transferring, completed), each with error 0.
        assertEquals(listOf("level1 1 0", "level1 2 0", "level1 3 0", "level1 4 0"), updates)
        assertEquals("map", File(bridge.getPackPath("level1"), "maps/a.txt").readText())

        bridge.queryPackStatus(arrayOf("level1"), query)
        var confirmed = false
        bridge.showMobileDataConfirmation(UnityPlayer.currentActivity) { confirmed = it }
        idle()
        // Total 3 bytes, status 4 (completed), error 0.
        assertEquals(listOf("3 [level1] [4] [0]"), queries)
        assertTrue(confirmed)

        bridge.removePack("level1")
        assertEquals("", bridge.getPackPath("level1"))
    }

    @Test
    fun anUnknownPackReportsAnError() {
        bridge.requestDownloadStatus(arrayOf("nope"), downloads)
        bridge.queryPackStatus(arrayOf("level1", "nope"), query)
        idle()
        // The unknown pack reports status 0 with error -2 (PACK_UNAVAILABLE).
        assertEquals(listOf("nope 0 -2"), updates)
        // getPackStates fails on the first unavailable name, so this query yields total 0 and only
        // the failing pack.
        assertEquals(listOf("0 [nope] [0] [-2]"), queries)
    }
}
