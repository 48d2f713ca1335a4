/*
 * Reads the activity's declared screenOrientation from the package manager and folds Android's
 * many orientation constants into five values.
 */
package com.renratia.utils

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import com.renratia.Logging

object ScreenOrientationManager {
    private val TAG = ScreenOrientationManager::class.java.simpleName

    enum class ScreenOrientation {
        PORTRAIT,
        LANDSCAPE,
        SENSOR_PORTRAIT,
        SENSOR_LANDSCAPE,
        SENSOR,
    }

    /**
     * The orientation the activity declares in the manifest; one that is not fixed to a side
     * counts as SENSOR.
     */
    @JvmStatic
    fun getPreferredScreenOrientation(activity: Activity): ScreenOrientation {
        val declared = try {
            activity.packageManager.getActivityInfo(activity.componentName, 0).screenOrientation
        } catch (e: PackageManager.NameNotFoundException) {
            Logging.logErrorWithException(TAG, "Activity not found, treating its orientation as sensor", e)
            // An activity the package manager does not know is treated as unspecified, which the
            // mapping below turns into SENSOR.
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // Reverse variants fold into their fixed side, and user variants into the sensor variant
        // of that side. Everything else, such as unspecified, fullSensor or user, becomes SENSOR.
        // For example, SCREEN_ORIENTATION_REVERSE_LANDSCAPE gives LANDSCAPE.
        return when (declared) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> ScreenOrientation.PORTRAIT
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> ScreenOrientation.LANDSCAPE
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> ScreenOrientation.SENSOR_PORTRAIT
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> ScreenOrientation.SENSOR_LANDSCAPE
            else -> ScreenOrientation.SENSOR
        }
    }
}
