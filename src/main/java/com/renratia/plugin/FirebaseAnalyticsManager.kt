/*
 * Holds one shared FirebaseAnalytics instance and funnels the track calls into sendEvent, which
 * logs each event under its toFirebaseValidString name. initializeFirebaseAnalytics must run
 * first: until it succeeds the instance is null and events are silently dropped. Properties arrive
 * as a JSON string, a JSONObject or a Bundle and reach Firebase as a Bundle, with empty inputs
 * replaced by a fresh empty Bundle.
 */
package com.renratia.plugin

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics
import com.renratia.Logging
import com.renratia.extensions.toBundle
import com.renratia.extensions.toFirebaseValidString

import java.util.Objects

import org.json.JSONException
import org.json.JSONObject

object FirebaseAnalyticsManager {
    const val TAG = "FirebaseAnalytics"
    /**
     * Maximum length kept for string property values when JSON is converted by toBundle.
     */
    const val FIREBASE_MAX_VALUE_LENGTH = 100
    /**
     * Stays null if getInstance throws IllegalStateException, so later events go nowhere.
     */
    var firebaseAnalytics: FirebaseAnalytics? = null

    /*****
     * Public
     *****/
    fun initializeFirebaseAnalytics(context: Context) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            firebaseAnalytics?.setUserId(AndroidDeviceInfo.getHashedAndroidId(context))
        } catch (e: IllegalStateException) {
            Log.e("FirbAnManager", Objects.requireNonNull(e.message).toString())
        }
    }

    fun trackEvent(eventName: String) {
        Logging.log(TAG, "Firebase Track Event - Event=" + eventName)
        sendEvent(eventName, Bundle())
    }

    fun trackEventWithProperties(eventName: String, propertiesJson: String) {
        try {
            Logging.log(TAG, "properties json is $propertiesJson")
            // Blank input sends the event without parameters instead of failing to parse.
            if (propertiesJson.isNotBlank()) {
                val propertiesJSON = JSONObject(propertiesJson)
                Logging.log(TAG, "Firebase Track Event - Event=" + eventName + " Properties=" + propertiesJSON)
                sendEvent(eventName, propertiesJSON.toBundle(FIREBASE_MAX_VALUE_LENGTH))
            } else {
                sendEvent(eventName, Bundle())
            }
        } catch (ex: JSONException) {
            Logging.logErrorWithException(TAG, "JSONException - Event=$eventName Properties=$propertiesJson", ex)
        }
    }

    fun trackEventWithPropertiesJSONObject(eventName: String, properties: JSONObject) {
        if (properties.length() > 0) {
            Logging.log(TAG, "Firebase Track Event - Event=" + eventName + " Properties=" + properties)
            sendEvent(eventName, properties.toBundle(FIREBASE_MAX_VALUE_LENGTH))
        } else {
            sendEvent(eventName, Bundle())
        }
    }
    fun trackEventWithBundle(eventName: String, bundle: Bundle) {
        if (!bundle.isEmpty) {
            Logging.log(TAG, "Firebase Track Event - Event=" + eventName + " Properties=" + bundle)
            sendEvent(eventName, bundle)
        } else {
            sendEvent(eventName, Bundle())
        }
    }

    /*****
     * Private
     ****/
    private fun sendEvent(eventName: String, bundle: Bundle) {
        // The safe call makes this a no-op before initialization.
        firebaseAnalytics?.logEvent(toFirebaseValidString(eventName), bundle)
    }
}
