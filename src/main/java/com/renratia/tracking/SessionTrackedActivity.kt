package com.renratia.tracking

/**
 * Marks an activity whose starts and stops AnalyticsSessionTracker counts.
 */
interface SessionTrackedActivity
