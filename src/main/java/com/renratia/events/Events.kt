/*
 * Groups the event payload types: lifecycle and cross-promo enums, plus data classes that carry
 * activity callback arguments.
 */
package com.renratia.events

import android.content.Intent
import android.content.res.Configuration

class Events {
    enum class Lifecycle {
        RESUME,
        PAUSE,
        DESTROY,
    }
    enum class CrossPromoAction {
        PROMO,
        GROWNUPS,
        SETTINGS,
        ENABLE,
    }

    data class CrossPromoEvent(val actions: Map<CrossPromoAction, Boolean>, val url: String = "")

    data class OnLifecycleEvent(val event: Lifecycle)
    data class OnConfigurationChangedEvent(val newConfig: Configuration)
    /**
     * In data-class equality and hashing, the array fields compare by reference, not by their
     * contents.
     */
    data class OnRequestPermissionsResultEvent(val requestCode: Int, val permissionNames: Array<String>, val grantResults: IntArray)
    data class OnActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?)
    class OnUIChangedEvent
    class PauseUnityEvent
    class ResumeUnityEvent
}
