package com.renratia

/**
 * Build settings of the game: the platform it ships on and whether it uses an APK expansion file.
 */
object TocaConfiguration {
    enum class Platform {
        GooglePlay,
        Nextbook,
    }

    /**
     * Process-wide and mutable; tests set USES_APK_EXPANSION before starting the activity.
     */
    @JvmStatic
    var platform = Platform.GooglePlay

    @JvmStatic
    var USES_APK_EXPANSION = false
}
