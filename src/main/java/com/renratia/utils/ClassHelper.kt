package com.renratia.utils

import com.renratia.Logging

/**
 * Loads a class instance with the specified classname.
 *
 * @param className The classname of the instance to load.
 * @param type The parent of the instance to load.
 * @return An instance of the type defined by the parameter passed, or null if loading the instance caused an exception.
 */
fun <T> loadInstance(className: String, type: Class<T>): T? {
    return try {
        // Any failure returns null instead of throwing: class not found, no public no-arg
        // constructor, or the instance not being a subtype of type.
        val clazz = Class.forName(className)
        type.cast(clazz.newInstance())
    } catch (e: Exception) {
        Logging.logErrorWithException("ClassHelper", "Exception while instantiating Partner Licensing Class for classname: $className. Exception: " + e.message, e)
        null
    }
}
