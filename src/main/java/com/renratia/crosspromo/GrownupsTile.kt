/*
 * Shows and hides a tap target image pinned to the top-left of an activity's root container, and
 * forwards taps on it to Unity. The first show builds the ImageView, attaches it and stores it in
 * the inherited tile field; later calls only change its visibility, and hide sets it GONE. View
 * changes run in coroutines on the main dispatcher through the inherited closableScope.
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
import com.renratia.TocaConfiguration
import com.renratia.extensions.getRootContainer
import com.renratia.utils.UnityMessenger
import com.renratia.view.Tile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GrownupsTile : Tile() {
    private val TAG = GrownupsTile::class.java.simpleName

    fun show(activity: Activity) {
        Logging.log(TAG, "show()")
        // Nothing is launched when tileIsVisible already reports true, so repeated show calls do
        // no extra work.
        if (tileIsVisible(activity)) {
            return
        }
        closableScope.launch(Dispatchers.Main) {
            Logging.log(TAG, "show() -> Adding tile to root view.")
            // The view is built and added only while tile is null, so later show calls reuse it
            // rather than attaching a second copy.
            if (tile == null) {
                Logging.log(TAG, "show() -> Initializing tile")
                tile = ImageView(activity)
                var paramsAsFrameLayout = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                // Ten dp converted with the screen density, e.g. density 2.0 gives 20 px; toInt
                // drops any fraction.
                val marginPixel = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    10f,
                    activity.resources.displayMetrics
                ).toInt()
                paramsAsFrameLayout.setMargins(
                    marginPixel,
                    marginPixel,
                    marginPixel,
                    marginPixel
                )
                // Four dp of padding, e.g. density 2.0 gives 8 px.
                val paddingPixel = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4f,
                    activity.resources.displayMetrics
                ).toInt()
                tile!!.setPadding(
                    paddingPixel,
                    paddingPixel,
                    paddingPixel,
                    paddingPixel
                )
                paramsAsFrameLayout.gravity = Gravity.LEFT or Gravity.TOP
                tile!!.layoutParams = paramsAsFrameLayout
                tile!!.scaleType = ImageView.ScaleType.CENTER
                tile!!.setBackgroundColor(Color.TRANSPARENT)
                tile!!.setImageResource(if (TocaConfiguration.Platform.Nextbook == TocaConfiguration.platform) R.drawable.forparents_jp else R.drawable.forgrownups)
                tile!!.setOnClickListener(::forGrownupsOnClick)
                activity.getRootContainer().addView(tile)
            }
            // Right after the first addView the view has not been laid out yet, so both logged
            // dimensions are normally 0.
            Logging.log(
                TAG, "Calling parents tile animate(). Tiles current dimensions. h: "
                        + tile!!.height
                        + ", w: "
                        + tile!!.width
            )
            tile!!.visibility = View.VISIBLE
        }
    }

    fun hide(activity: Activity) {
        Logging.log(TAG, "hide()")
        // Hiding only happens when tileIsVisible reports true, and tile!! expects an earlier show
        // to have created the view.
        if (tileIsVisible(activity)) {
            closableScope.launch(Dispatchers.Main) {
                tile!!.visibility = View.GONE
            }
        }
    }

    private fun forGrownupsOnClick(view: View) {
        // Taps are ignored unless more than clickThreshold ms have passed since lastClick and the
        // tile is enabled, so rapid repeat taps do not send the message twice.
        if ((System.currentTimeMillis() - lastClick) > clickThreshold && isEnabled) {
            UnityMessenger.sendMessage(
                "TocaGrowTool",  // GameObject name in Unity
                "OnParentsTap",  // Function name in object
                "OK"        // Parameter for Unity function
            )
        }
    }
}
