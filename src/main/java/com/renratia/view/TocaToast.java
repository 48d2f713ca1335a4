/*
 * Shows a short message with an optional icon at the bottom of an activity by fading it in,
 * waiting two seconds and fading it out. One shared instance holds the current activity, the toast
 * view and a showing flag, and all view work runs on the UI thread. A call while a toast is
 * showing only swaps its text and icon and restarts the two-second wait. Otherwise a new toast is
 * inflated and added to the activity's root container. The fade-out removes the faded view and
 * clears the shared state unless a newer toast has replaced it.
 */
package com.renratia.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.ViewUtil;

public class TocaToast {
    public enum ToastIcon {
        OK,
        FAIL,
        NONE
    }

    private static final String TAG = TocaToast.class.getSimpleName();
    /**
     * Created lazily by the first getInstance call; every caller then shares its state.
     */
    private static TocaToast _instance;
    private boolean _isShowing = false;
    /**
     * Bound to the main looper, so the delayed fade-out runs on the UI thread; in this class it
     * only holds outAnimator posts, which is why clearing all its messages cancels just the
     * pending fade-out.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Activity _context = null;
    private ViewGroup _container = null;

    public static TocaToast getInstance() {
        if (_instance == null) {
            _instance = new TocaToast();
        }

        return _instance;
    }

    /**
     * Any value other than OK, including NONE, gets the fail drawable; NONE hides the icon.
     */
    private void setIcon(Activity context, ImageView imageView, ToastIcon icon) {
        imageView.setVisibility(icon == ToastIcon.NONE ? View.GONE : View.VISIBLE);
        int iconRes;
        if (icon == ToastIcon.OK) {
            iconRes = R.drawable.toast_ok;
        } else {
            iconRes = R.drawable.toast_fail;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setImageDrawable(context.getApplicationContext()
                    .getDrawable(iconRes));
        } else {
            imageView.setImageDrawable(context.getResources().getDrawable(iconRes));
        }
    }

    public void toastMessage(final Activity context, final String message, final ToastIcon icon,
            final int toastDuration) {
        // If we have a new message coming in before we hid the current one, lets stop our outAnimator and just
        // replace the text/icon
        if (this._isShowing && this._context != null && this._container != null) {
            // Clear pending animateOuts!
            handler.removeCallbacksAndMessages(null);

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView)(_container.findViewById(R.id.toca_toast_message))).setText(message);
                    setIcon(context, _container.findViewById(R.id.toca_toast_icon), icon);

                    Logging.log(TAG, "Will call Animate out in two seconds.");
                    // Rescheduled after the removal above, so the updated message gets a full two
                    // seconds from now rather than whatever was left on the old timer.
                    handler.postDelayed(outAnimator, 2000);
                }
            });

            return;
        }

        _context = context;

        // Lets create it and animate it in...
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logging.log(TAG, "Now on UI thread, will post toast message: " + message);

                _container = (ViewGroup)context.getLayoutInflater().inflate(R.layout.toca_toast, null, false);

                // Find our two entities in it
                ImageView iconView = _container.findViewById(R.id.toca_toast_icon);
                TextView messageView = _container.findViewById(R.id.toca_toast_message);

                // Set it:
                switch (icon) {
                    // NONE only hides the view; OK and FAIL choose their drawable in setIcon.
                    case NONE:
                        iconView.setVisibility(View.GONE);
                        break;
                    case OK:
                    case FAIL:
                        setIcon(context, iconView, icon);
                        break;
                }

                // Set Text and Typeface:
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/SagoMiniRounded-Bold_v2.otf");
                messageView.setTypeface(typeface);
                messageView.setText(message);

                // Position
                FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

                // The dimension comes back in pixels and is truncated to an int; the same margin
                // goes on the left, right and bottom, with none on top.
                int margins = (int)(context.getResources().getDimension(R.dimen.toast_margins));
                containerParams.setMargins(margins, 0, margins, margins);

                _container.setLayoutParams(containerParams);

                // Add it to the layout
                _container.setVisibility(View.VISIBLE);
                // Starts fully transparent so that the fade-in after layout runs from 0 to 1.
                _container.setAlpha(0f);

                // Added on top of the activity's content in the root container, placed at the
                // bottom center by the parameters above.
                ViewUtil.getRootContainer(_context).addView(_container);

                _container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Remove the listener, we can ONLY get it here, so it needs to be removed, or it will keep spawning.
                        _container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Animate In!
                        _isShowing = true;
                        // _isShowing turns true only here, after the first layout, so a second
                        // call before then takes the create path again; the 300 ms fade-in
                        // overlaps the 2000 ms wait before the fade-out.
                        _container.animate().alpha(1f).setDuration(300).start();

                        Logging.log(TAG, "Will animate in TocaToast");
                        handler.postDelayed(outAnimator, 2000);
                    }
                });
            }
        });
    }

    private Runnable outAnimator = new Runnable() {
        @Override
        public void run() {
            // Nothing to fade when the shared state has already been cleared.
            if (_context == null || _container == null) {
                Logging.log(TAG, "Cant perform out animation, context or container is null....");
                return;
            }

            // Cleared as the fade starts, so a message arriving during the 300 ms fade creates a
            // new toast instead of updating this one.
            _isShowing = false;
            // Captured so that the end action removes this view even if _container points at a
            // newer toast by then.
            final ViewGroup fading = _container;
            ViewPropertyAnimator animator = _container.animate();
            animator.alpha(0f).setDuration(300).withEndAction(new Runnable() {
                @Override
                public void run() {
                    _context.runOnUiThread(new Runnable() {
                        public void run() {
                            // Checked again because the toast could have been cleared while the
                            // fade was running.
                            if (_context == null || _container == null) {
                                return;
                            }

                            // The faded toast is removed; a toast that a new message made while
                            // the fade was running stays.
                            ((ViewGroup)(fading.getParent())).removeView(fading);
                            if (_container == fading) {
                                _container = null;
                                _context = null;
                            }
                        }
                    });
                }
            }).start();
        }
    };
}
