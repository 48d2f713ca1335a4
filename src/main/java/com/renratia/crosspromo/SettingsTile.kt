/*
 * Shows a settings icon in the top-right corner of the activity's root container and forwards taps
 * to Unity. The view is built on the first show call and reused after that, so show and hide only
 * change its visibility. Every view change runs on the main dispatcher through the inherited
 * closableScope.
 */
package com.renratia.crosspromo

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.renratia.Logging
import com.renratia.R
import com.renratia.extensions.getRootContainer
import com.renratia.utils.UnityMessenger
import com.renratia.view.Tile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsTile : Tile() {
    private val TAG = SettingsTile::class.java.simpleName

    fun show(activity: Activity) {
        Logging.log(TAG, "show()")
        closableScope.launch(Dispatchers.Main) {
            Logging.log(TAG, "show() -> Adding tile to root view.")
            // This block runs once per instance; later show calls skip it and only make the
            // existing view visible again.
            if (tile == null) {
                Logging.log(TAG, "show() -> Initializing tile")

                tile = ImageView(activity)

                //layout
                val layoutParams =
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                // Converts 10dp to whole pixels for the screen density; this value is used only
                // for the padding, because the margins are zero.
                val px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    10f,
                    activity.resources.displayMetrics
                ).toInt()

                layoutParams.setMargins(0, 0, 0, 0)
                layoutParams.gravity = Gravity.TOP or Gravity.RIGHT
                tile!!.layoutParams = layoutParams

                //prop
                val padding =
                    px + TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        4f,
                        activity.resources.displayMetrics
                    ).toInt()
                // The padding is 10dp plus 4dp, each rounded down on its own; at density 2.0 that
                // gives 20 + 8 = 28 px on every side around the centered icon.
                tile!!.setPadding(padding, padding, padding, padding)
                tile!!.scaleType = ImageView.ScaleType.CENTER
                tile!!.setBackgroundColor(Color.TRANSPARENT)
                tile!!.setImageResource(R.drawable.settings)
                tile!!.setOnClickListener {
                    // A tap counts only if more than clickThreshold milliseconds have passed since
                    // lastClick, and the message is sent only while isEnabled is true.
                    if (System.currentTimeMillis() - lastClick > clickThreshold) {
                        if (isEnabled) UnityMessenger.sendMessage(
                            "TocaGrowTool",
                            "OnSettingsTap",
                            "OK"
                        )
                    }
                }

                activity.getRootContainer().addView(tile)
                Logging.log(TAG, "Tile added to tileContainer.")
            }
            tile!!.visibility = View.VISIBLE
            Logging.log(TAG, "show() -> Calling animate. Current dimensions h: ${tile!!.height}, w: ${tile!!.width}")
        }
    }

    fun hide(activity: Activity) {
        Logging.log(TAG, "hide()")
        // The visibility check runs on the calling thread, so nothing is posted when tileIsVisible
        // returns false.
        if (tileIsVisible(activity)) {
            closableScope.launch(Dispatchers.Main) {
                tile?.visibility = View.GONE
            }
        }
    }
}
