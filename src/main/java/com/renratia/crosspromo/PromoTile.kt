/*
 * Shows a downloaded image as a tile that springs up from the bottom of the activity's root
 * container, and springs it back down on hide. show() creates the ImageView once and fetches the
 * bitmap on the IO dispatcher. remeasure() then sizes and places the view and waits for a pre-draw
 * pass with a real size before it calls animate(). The isShowingTile flag is shared: show() sets
 * it first, and hide() clears it so a download still running is dropped. The one spring and its
 * listener are reused by every animation.
 */
package com.renratia.crosspromo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.facebook.rebound.SpringSystem
import com.renratia.Logging
import com.renratia.concurrency.ClosableScope
import com.renratia.extensions.getRootContainer
import com.renratia.utils.TileAnimationSpring
import com.renratia.utils.UnityMessenger
import com.renratia.utils.ViewUtil
import com.renratia.view.Tile
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PromoTile : Tile() {

  private val legacyFrameLayout = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
  private val scope = ClosableScope()
  private val isLoadingImage = AtomicBoolean(false)
  /**
   * Set before the coroutine launches, so a second show() call during a download returns early.
   */
  private val isShowingTile = AtomicBoolean(false)

  // Used for animation
  private val springSystem = SpringSystem.create()
  private val spring = springSystem.createSpring()
  private var springListener: TileAnimationSpring? = null


  fun show(url: String, activity: Activity) {
    Logging.log(TAG, "show($url)")
    isEnabled = true

    if (isShowingTile.get() || tileIsVisible(activity)) {
      Logging.log(TAG, "show() -> wont show tile. isShowingTile = $isShowingTile")
      return
    }
    isShowingTile.set(true)

    // Launched on Main because the view is created, added and changed here; only the download
    // moves to IO.
    scope.launch(Dispatchers.Main) {
      // The ImageView is built and attached only once, at alpha 0 so it stays unseen until
      // remeasure() sets alpha to 1.
      if (null == tile) {
        Logging.log(TAG, "show() -> Initializing tile")
        tile = ImageView(activity)
        with(tile!!) {
          layoutParams = ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
          scaleType = ImageView.ScaleType.CENTER
          setBackgroundColor(Color.TRANSPARENT)
          alpha = 0f // Hide it

          setOnClickListener {
            if (canBeClicked()) {
              UnityMessenger.sendMessage("TocaGrowTool", "OnPromoTap", "OK")
            }
          }
          activity.getRootContainer().addView(this)
        }
      }
      isLoadingImage.set(true)

      // Switch to a background thread to download image.
      try {
        val image = withContext(Dispatchers.IO) {
          downloadImage(url)
        }

        // hide() may have cleared the flag while the download ran; the bitmap is then dropped
        // instead of shown.
        if (!isShowingTile.get()) {
          isShowingTile.set(false)
          isLoadingImage.set(false)
          return@launch
        }

        if (null != image) {
          isLoadingImage.set(false)
          tile?.setImageBitmap(image)
          remeasure(image.width, image.height, activity)
        } else {
          isShowingTile.set(false)
          isLoadingImage.set(false)
        }
      } catch (e: Exception) {
        Logging.log(TAG, "show() -> Failed to download image for url: $url. Exception: ${e.message}")
        isShowingTile.set(false)
        isLoadingImage.set(false)
      }
    }
  }

  fun hide(activity: Activity) {
    Logging.log(TAG, "hide()")

    isShowingTile.set(false)
    if (tileIsVisible(activity)) {
      scope.launch {
        // Slides from the tile's current y down to the container's height, which puts it below the
        // bottom edge.
        animate(tile!!.y.toInt(),
            ViewUtil.getViewDimension(activity.getRootContainer()).y, activity)
      }
    }
  }

  /**
   * The spring always runs between 0.0 and 1.0; when startY > endY (sliding up, e.g. 1920 to 1720)
   * it starts at 1.0 and ends at 0.0, otherwise it goes from 0.0 to 1.0.
   */
  private fun animate(startY: Int, endY: Int, activity: Activity) {
    Logging.log(TAG, "Preparing to animate Promotile from $startY to $endY")
    activity.runOnUiThread {
      try {
        if (null == springListener) {
          // The listener is created once; later calls only give it new start and end positions.
          springListener = TileAnimationSpring(tile, startY, endY, legacyFrameLayout)
        } else {
          springListener!!.setStartAndEndY(startY, endY)
        }
        // Moves the tile to the start position before the spring begins moving.
        tile!!.y = startY.toFloat()
        spring.setCurrentValue(if (startY > endY) 1.0 else 0.0)
        spring.addListener(springListener!!)
        spring.setEndValue(if (startY > endY) 0.0 else 1.0)
      } catch (e: Exception) {
        Logging.logErrorWithException(TAG, "Exception while animating. ${e.message}", e)
      }
    }
  }

  private fun remeasure(bitmapW: Int, bitmapH: Int, activity: Activity) {
    Logging.log(TAG, "remeasure($bitmapW, $bitmapH)")
    if (null == tile) {
      return
    }

    val screenDimension = ViewUtil.getViewDimension(activity.getRootContainer())

    val imageParent = tile!!.parent
    if (null == imageParent) {
      Logging.log(TAG, "Odd state, Tile Parent is null. Can't get screen dimensions.")
      return
    }

    Logging.log(TAG, "Screendimension y: ${screenDimension.x}, height: ${screenDimension.y}.")
    val parent = imageParent as View

    // Sizes the view to the bitmap and places it at the parent's bottom-right corner, e.g. a
    // 1080x1920 parent with a 300x200 bitmap gives x=780, y=1720.
    with(tile!!) {
      layoutParams.height = bitmapH
      layoutParams.width = bitmapW

      val count = AtomicInteger(0)
      visibility = View.VISIBLE
      alpha = 1f
      x = (parent.width - bitmapW).toFloat()
      y = (parent.height - bitmapH).toFloat()
      bringToFront()
      viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
          // The size is still zero until layout runs; returning true lets the frame draw, and the
          // listener polls again, giving up after 1000 passes.
          if (this@with.width <= 0 || this@with.height <= 0) {
            Logging.log(TAG, "onPreDraw #${count.get()}. Still no height on tile.")
            if (count.incrementAndGet() > 1000) { // Give up after 1000 pre-draw passes.
              this@with.viewTreeObserver.removeOnPreDrawListener(this)
            }
            return true
          }

          // Runs on the first pass that has a size. The listener removes itself here, so the
          // slide-in animation starts only once.
          this@with.viewTreeObserver.removeOnPreDrawListener(this)

          Logging.log(TAG, "In preDraw. Window x: ${screenDimension.x}, y: ${screenDimension.y}. Tile x: ${this@with.x}, y: ${this@with.y}, w: ${this@with.width}, h: ${this@with.height}")
          Logging.log(TAG, "Calling animate(${screenDimension.y}, ${screenDimension.y - this@with.height})")
          // Slides from the container's bottom edge to the bottom minus the tile height, so the
          // whole tile ends up on screen.
          animate(screenDimension.y, screenDimension.y - this@with.height, activity)

          return true
        }
      })
    }
  }

  /**
   * Any failure, including a malformed URL or an I/O error, is logged and returns null.
   * BitmapFactory also returns null for data it can't decode, and use() closes the stream either
   * way.
   */
  suspend fun downloadImage(urlString: String) : Bitmap? {
    try {
      Logging.log(TAG, "downLoadImage($urlString)")
      val url = URL(urlString)
      Logging.log(TAG, "downLoadImage -> URL object created: $url")
      val bitmap = url.openStream().use { BitmapFactory.decodeStream(it) }
      Logging.log(TAG, "downloadImage -> Bitmap fetched!")
      return bitmap
    } catch (e: Exception) {
      Logging.logErrorWithException(TAG, "downloadImage -> Failed to download image for url: $urlString. Exception (${e.javaClass.simpleName}): ${e.message}", e)
      return null
    }
  }

  companion object {
    private val TAG = PromoTile::class.java.simpleName
  }
}
