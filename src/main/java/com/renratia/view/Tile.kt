/*
 * Serves as a base for clickable image tiles, holding an optional ImageView, an enabled flag and a
 * click timestamp. canBeClicked accepts a click only when the tile is enabled and more than a
 * second has passed since the last accepted click. setEnabled stores the flag, then dims or
 * restores the view on the UI thread.
 */
package com.renratia.view

import android.app.Activity
import android.view.View
import android.widget.ImageView
import com.renratia.Logging
import com.renratia.concurrency.ClosableScope
import com.renratia.utils.ViewUtil

abstract class Tile {

    protected var tile: ImageView? = null

    protected var isEnabled = true

    /**
     * Starts at construction time, so clicks within the first second after creation are refused
     * too.
     */
    protected var lastClick = System.currentTimeMillis()

    protected val clickThreshold = 1000

    protected val closableScope = ClosableScope()


    // Visible and its top edge lies above the bottom of the root container.
    protected fun tileIsVisible(activity: Activity): Boolean {
        val tile = tile
        return tile != null && tile.visibility == View.VISIBLE && tile.y < ViewUtil.getViewDimension(ViewUtil.getRootContainer(activity)).y
    }

    // Ignores clicks that follow the previous accepted one within clickThreshold milliseconds.
    fun canBeClicked(): Boolean {
        // For example, with the last accepted click at 5000 ms, a click at 5800 gives 800 and is
        // refused without moving lastClick, while one at 6100 gives 1100 and is accepted.
        val canBeClicked = System.currentTimeMillis() - lastClick > clickThreshold && isEnabled
        if (canBeClicked) {
            lastClick = System.currentTimeMillis()
        }
        return canBeClicked
    }

    fun setEnabled(enabled: Boolean, activity: Activity) {
        Logging.log(javaClass.simpleName, "setEnabled($enabled) called.")

        if (tile == null) {
            // Without a view the enabled flag is left unchanged.
            return
        }
        isEnabled = enabled
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                // Disabled tiles are drawn at half opacity.
                tile!!.alpha = if (enabled) 1f else 0.5f
                Logging.log(javaClass.simpleName, "Tile enabled: false. Invalidating.")
                tile!!.invalidate()
                tile!!.requestLayout()
            }
        })

    }


}
