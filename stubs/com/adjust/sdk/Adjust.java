/*
 * Stand-in for Adjust (an ad attribution service, not rebuilt here): it logs each tracked event
 * under the tag "Adjust".
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent(token=" + event.eventToken + ", revenue=" + event.revenue + ", currency=" + event.currency + ")");
    }
}
