package com.renratia.tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.renratia.Logging
import com.renratia.plugin.FirebaseAnalyticsManager

/**
 * Counts started SessionTrackedActivity instances to tell when the app as a whole leaves the
 * foreground.
 */
object AnalyticsSessionTracker {
	private val TAG = AnalyticsSessionTracker::class.java.simpleName
	private const val EVENT_APP_CLOSED = "App Closed"
	private var runningActivities = 0
	
	fun init(context: Activity) {
		// Registered on the Application, so it also sees activities started after this one.
		context.application.registerActivityLifecycleCallbacks(lifeCycleListener)
	}
	
	private val lifeCycleListener = object : Application.ActivityLifecycleCallbacks {
		override fun onActivityStarted(activity: Activity) {
			// Other activities are ignored, so they neither keep the session open nor close it.
			if (activity is SessionTrackedActivity) {
				registerActivityStart()
			}
		}
		
		override fun onActivityStopped(activity: Activity) {
			if (activity is SessionTrackedActivity) {
				registerActivityStop(activity.isChangingConfigurations)
			}
		}
		
		override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
		}
		
		override fun onActivityDestroyed(activity: Activity) {
		}
		
		override fun onActivityPaused(activity: Activity) {
		}
		
		override fun onActivityResumed(activity: Activity) {
		}
		
		override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
		}
		
	}
	
	private fun registerActivityStart() {
		// Only the first start after the count reaches zero is logged as an app start.
		if (runningActivities == 0) {
			Logging.log(TAG, "App started")
		}
		runningActivities++
	}
	
	private fun registerActivityStop(changingConfigurations: Boolean) {
		runningActivities--;
		// "App Closed" is sent when the last tracked activity stops. Switching between two tracked
		// activities does not send it, because the next one starts before the previous one stops,
		// and neither does a stop for recreating the activity after a configuration change.
		if (runningActivities == 0 && !changingConfigurations) {
			Logging.log(TAG, "No alive activities")
			FirebaseAnalyticsManager.trackEvent(EVENT_APP_CLOSED)
		}
		
	}
}
