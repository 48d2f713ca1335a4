package com.renratia.extensions

private const val FIREBASE_MAX_NAME_LENGTH = 40

/**
 * A name Firebase accepts for events and parameters: letters, digits and underscores, starting
 * with a letter, at most 40 characters. "App Closed" gives "App_Closed".
 */
fun toFirebaseValidString(name: String): String {
    // Leading non-letters are dropped: "1st Event!" gives "st_Event_", and a name without letters
    // gives "".
    return name.replace(Regex("[^A-Za-z0-9_]"), "_")
        .trimStart { !it.isLetter() }
        .take(FIREBASE_MAX_NAME_LENGTH)
}
