package com.renratia.extensions

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.renratia.Logging
import com.renratia.R
import com.renratia.utils.ScreenOrientationManager
import com.renratia.utils.ViewUtil

/**
 * Return metadata from context as Bundle for key value pairs.
 */
fun Activity.getMetaData(): Bundle? {
    try {
        // Looks up the activity by its own component, so metadata declared on this activity's
        // manifest entry is read, not application-level metadata.
        val ai = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
        return ai.metaData
    } catch (e: PackageManager.NameNotFoundException) {
        // A missing component is logged rather than thrown; callers get null and must handle it.
        Logging.logErrorWithException("Activity.getMetaData", "Exception while fetching metadata", e)
    }
    return null
}

/**
 * Returns the parent of the deepest leaf view under the content view.
 */
fun Activity.getRootContainer(): ViewGroup {
    val content = findViewById<View>(android.R.id.content) as ViewGroup
    // Assumes the content view and the leaf's parent are ViewGroups; either cast throws
    // ClassCastException otherwise.
    return ViewUtil.getLeafView(content).parent as ViewGroup
}


/**
 * Shows an alert with a yes and a no button.
 */
fun Activity.alertYesOrNo(title: String?, message: String, yesLabel: String, onYes: () -> Unit, noLabel: String, onNo: () -> Unit, cancelable: Boolean = false, theme: Int = R.style.RenraTiaTheme_Dialog) {
    AlertDialog.Builder(this, theme)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(yesLabel, { _, _ -> onYes() })
            .setNegativeButton(noLabel, { _, _ -> onNo() })
            .create()
            .show()
}
fun Activity.alertNeutral(title: String, message: String, buttonLabel: String, onClick: () -> Unit, cancelable: Boolean = false, theme: Int = R.style.RenraTiaTheme_Dialog) {
    AlertDialog.Builder(this, theme)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setNeutralButton(buttonLabel, { _,_ -> onClick() })
            .create()
            .show()
}

/**
 * Production and staging callbacks are mutually exclusive; exactly one runs per dialog shown.
 */
fun Activity.alertFirebase(production: () -> Unit, staging: () -> Unit)
{
    // Dismissing the dialog by back press or tapping outside counts as choosing staging, so
    // production is only picked by an explicit tap.
    AlertDialog.Builder(this, R.style.RenraTiaTheme_DarkDialog)
            .setTitle("Firebase.")
            .setMessage("Choose Your Firebase Environment.")
            .setCancelable(true)
            .setPositiveButton("Production", { _, _ -> production() })
            .setNegativeButton("Staging", { _, _ -> staging() })
            .setOnCancelListener { _ -> staging() }
            .create()
            .show()
}

/**
 * Setup and display a toast from an activity context.
 */
fun Activity.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

///EXTENSIONS OF THE ACTIVITY CONTEXT
/**
 * Gets the screen orientation for the app
 */
fun Activity.getScreenOrientation(): ScreenOrientationManager.ScreenOrientation {
    return ScreenOrientationManager.getPreferredScreenOrientation(this)
}

/**
 * Determines if it supports a specific orientation.
 */
fun Activity.supportsOrientation(orientation: Int): Boolean {
    val appOrientation = getScreenOrientation()

    // Only portrait and landscape are checked; any other configuration value is treated as
    // supported.
    return when (orientation) {
        Configuration.ORIENTATION_PORTRAIT -> {
            // Portrait accepts the plain, sensor-portrait and free sensor modes.
            appOrientation == ScreenOrientationManager.ScreenOrientation.SENSOR ||
                    appOrientation == ScreenOrientationManager.ScreenOrientation.SENSOR_PORTRAIT ||
                    appOrientation == ScreenOrientationManager.ScreenOrientation.PORTRAIT
        }
        Configuration.ORIENTATION_LANDSCAPE -> {
            // Landscape accepts the plain, sensor-landscape and free sensor modes.
            appOrientation == ScreenOrientationManager.ScreenOrientation.SENSOR ||
                    appOrientation == ScreenOrientationManager.ScreenOrientation.SENSOR_LANDSCAPE ||
                    appOrientation == ScreenOrientationManager.ScreenOrientation.LANDSCAPE
        }

        else -> {
            // Unknown orientation.
            true
        }
    }
}
///END EXTENSIONS FOR ACTIVITY CONTEXT

/**
 * Determines if this is a debug or a release build
 */
fun Context.isDebugApp(): Boolean {
    // Infix "and" binds tighter than "!=", so this reads (flags and FLAG_DEBUGGABLE) != 0; the mask
    // isolates the debuggable bit.
    return applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
