/*
 * Builds the settings screen in code from intent extras. It shows one text line per key of the
 * JSON in EXTRA_SETTINGS_JSON, then the version and cross-promo mode lines, and a tappable parents
 * line when a URL was given. All lines sit in a vertical list inside a ScrollView.
 */
package com.renratia.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.renratia.Logging
import com.renratia.R
import org.json.JSONException
import org.json.JSONObject

/**
 * The settings screen: the game's settings as Unity sends them, the plug-in's version, the
 * cross-promo mode and a link for parents. Back closes it.
 */
class TocaSettingsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        // 16 dp in pixels; at a density of 2.0 this gives 32 px on each side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        list.setPadding(padding, padding, padding, padding)

        for ((name, value) in settingsEntries(intent.getStringExtra(EXTRA_SETTINGS_JSON))) {
            list.addView(line("$name: $value"))
        }
        list.addView(line(getString(R.string.settings_version, intent.getStringExtra(EXTRA_VERSION))))
        list.addView(line(getString(R.string.settings_crosspromo_mode, intent.getStringExtra(EXTRA_CROSSPROMO_MODE))))
        val parentsUrl = intent.getStringExtra(EXTRA_PARENTS_URL)
        // The parents line is only added, and only made clickable, for a non-empty URL; tapping it
        // opens that URL with ACTION_VIEW.
        if (!parentsUrl.isNullOrEmpty()) {
            list.addView(line(getString(R.string.settings_parents, parentsUrl)).apply {
                setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(parentsUrl))) }
            })
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }

    private fun line(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 18f
        }
    }

    private fun settingsEntries(json: String?): List<Pair<String, Any>> {
        return try {
            // A missing extra reads as an empty object, so no setting lines appear; malformed JSON
            // is logged and also gives no lines.
            val settings = JSONObject(json ?: "{}")
            settings.keys().asSequence().map { it to settings.get(it) }.toList()
        } catch (e: JSONException) {
            Logging.logErrorWithException(TAG, "Settings are not JSON: $json", e)
            emptyList()
        }
    }

    companion object {
        private val TAG = TocaSettingsActivity::class.java.simpleName
        /**
         * These are the extra keys the starting intent must use; the screen reads no other extras.
         */
        const val EXTRA_SETTINGS_JSON = "com.renratia.settings.json"
        const val EXTRA_VERSION = "growtoolVersion"
        const val EXTRA_CROSSPROMO_MODE = "crosspromoMode"
        const val EXTRA_PARENTS_URL = "parentsUrl"
    }
}
