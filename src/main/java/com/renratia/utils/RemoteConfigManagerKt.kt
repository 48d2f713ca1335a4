/*
 * Supplies the fetch intervals and a parser that turns a text stream into a Config, one entry per
 * well-formed line.
 */
@file:JvmName("RemoteConfigManagerKt")

package com.renratia.utils

import android.util.Log
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Both values are seconds passed to setMinimumFetchIntervalInSeconds.
 */
const val FIREBASE_FETCH_INTERVAL_DEBUG = 1L
const val FIREBASE_FETCH_INTERVAL_RELEASE = 3600L

// Each valid line holds three ';'-separated fields; other lines are skipped.
fun parseConfigFile(stream: InputStream): Config {
    val configEntries = ArrayList<ConfigEntry>()

    val reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192)
    // The whole stream is read into memory; the caller closes it.
    val lines = reader.readLines()
    lines.forEach {
        val lineElements = it.split(";")
        // "a; b ;c" gives entry (a, b, c), while "a;b" or an empty line is skipped.
        if (lineElements.size ==3) {
            configEntries.add(ConfigEntry(lineElements[0].trim(), lineElements[1].trim(), lineElements[2].trim()))
        } else {
            Log.i("RemoteConfigManager", "Bad props, will ignore $it")
        }
    }

    return Config(configEntries)
}
