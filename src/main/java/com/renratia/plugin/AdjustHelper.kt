/*
 * Sends Adjust events by token, either plain or carrying a revenue amount in the given currency.
 */
package com.renratia.plugin

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

object AdjustHelper {
    val TAG: String = "Adjust"
    fun trackAdjustEvent(token: String) {
        Adjust.trackEvent(AdjustEvent(token))
    }

    fun trackAdjustPurchaseEvent(token: String, revenue: Double, currency: String) {
        val revenueEvent = AdjustEvent(token)
        // Revenue is set before trackEvent so it goes out with this event.
        revenueEvent.setRevenue(revenue, currency)
        Adjust.trackEvent(revenueEvent)
    }
}
