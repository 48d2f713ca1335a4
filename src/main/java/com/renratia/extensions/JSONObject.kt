/*
 * Copies each top-level key of a JSONObject into a Bundle under its toFirebaseValidString form,
 * keeping primitive types and truncating strings.
 */
package com.renratia.extensions

import android.os.Bundle

import org.json.JSONObject

fun JSONObject.toBundle(maxValueLength: Int): Bundle {
    val bundle = Bundle()
    try {
        val keysIterator: Iterator<String> = keys()
        while (keysIterator.hasNext()) {
            val key = keysIterator.next()
            val value = get(key)
            if (value is String) {
                // With maxValueLength 100, a 150-character string keeps its first 100 characters;
                // shorter strings are stored whole.
                bundle.putString(toFirebaseValidString(key), value.substring(0, Math.min(value.length, maxValueLength)))
            } else if (value is Int) {
                bundle.putInt(toFirebaseValidString(key), value)
            } else if (value is Double) {
                bundle.putDouble(toFirebaseValidString(key), value)
            } else if (value is Float) {
                bundle.putFloat(toFirebaseValidString(key), value)
            } else if (value is Boolean) {
                bundle.putBoolean(toFirebaseValidString(key), value)
            } else if (value is Long) {
                bundle.putLong(toFirebaseValidString(key), value)
            } else {
                // Nested objects, arrays and JSONObject.NULL are stored as their toString text.
                bundle.putString(toFirebaseValidString(key), value.toString())
            }
        }
    } catch (ex: Exception) {
        // stop and return what is already parsed in the bundle
    }
    // Any exception mid-loop leaves the entries added so far in the returned Bundle.
    return bundle
}
