/*
 * Shows a page in a WebView that fills a FrameLayout over the game, with a close button in the top
 * right corner. show can append the home-button query parameter and, when asked, first checks on a
 * background thread that the server answers. open builds the views on the UI thread and claims the
 * game activity's back button. close is reached by the button, by back or by a failed check. It
 * removes the views, destroys the WebView, releases the back button and tells the listener, at
 * most once per instance.
 */
package com.renratia.view;

import android.app.Activity;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows a web page full screen over the game, with a close button. Usage:
 * {@code new TocaWebView().show(activity, props, root)}; the listener hears once when it closes.
 */
public class TocaWebView implements RenraTiaGameActivity.BackButtonListener {
    private static final String TAG = TocaWebView.class.getSimpleName();
    /**
     * Tells the page that the app shows its own home button.
     */
    public static final String HOME_BUTTON_PARAMETER = "nativeHomeButton";
    /**
     * Used for both the connect and the read timeout, so a server that never replies delays the
     * decision by up to about ten seconds.
     */
    private static final int PRECHECK_TIMEOUT_MILLIS = 5000;

    private Activity mContext;
    private TocaWebViewProperties mProps;
    private ViewGroup mLayout;
    private WebView mWebView;
    private WebViewListener listener;
    /**
     * Set by the first close; later calls do nothing, so the listener hears only once.
     */
    private boolean closed = false;

    public interface WebViewListener {
        void onWebViewClosed();
    }

    public void setWebViewListener(WebViewListener listener) {
        this.listener = listener;
    }

    public void show(final Activity context, final TocaWebViewProperties props, final ViewGroup root) {
        mContext = context;
        mProps = props;
        // For a URL whose query is a=1 this gives a=1&nativeHomeButton=true; any existing
        // parameters stay.
        final String url = props.appendHomeButtonParameter
                ? Uri.parse(props.url).buildUpon().appendQueryParameter(HOME_BUTTON_PARAMETER, "true").build().toString()
                : props.url;

        if (!props.precheckServer) {
            // Views must be built on the UI thread, so open always runs there, whichever thread
            // called show.
            context.runOnUiThread(() -> open(url, root));
            return;
        }
        // The server is asked off the UI thread; the view is only shown if it answers.
        new Thread(() -> {
            final boolean answers = serverAnswers(url);
            context.runOnUiThread(() -> {
                if (answers) {
                    open(url, root);
                } else {
                    Logging.logWarning(TAG, "Server for " + url + " did not answer, not showing web view.");
                    close();
                }
            });
        }).start();
    }

    private static boolean serverAnswers(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(PRECHECK_TIMEOUT_MILLIS);
            connection.setReadTimeout(PRECHECK_TIMEOUT_MILLIS);
            connection.setRequestMethod("HEAD");
            // Any HTTP status counts as an answer, a 404 or a 500 included; getResponseCode gives
            // -1 only when the reply is not valid HTTP.
            return connection.getResponseCode() > 0;
        } catch (IOException | ClassCastException e) {
            Logging.log(TAG, "Precheck of " + url + " failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void open(String url, ViewGroup root) {
        Logging.log(TAG, "open(" + url + ")");
        mLayout = new FrameLayout(mContext);
        mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mWebView = new WebView(mContext);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                return handleLink(link);
            }
        });
        mLayout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageButton closeButton = new ImageButton(mContext);
        closeButton.setImageResource(R.drawable.close);
        // Color 0 is fully transparent, so only the close icon shows.
        closeButton.setBackgroundColor(0);
        closeButton.setContentDescription(mContext.getString(R.string.close));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        mLayout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

        (root != null ? root : ViewUtil.getRootContainer(mContext)).addView(mLayout);
        // Only the game activity has a back-button hook; in any other activity back behaves as
        // usual while the page is shown.
        if (mContext instanceof RenraTiaGameActivity) {
            ((RenraTiaGameActivity) mContext).setBackButtonListener(this);
        }
        mWebView.loadUrl(url);
    }

    /**
     * True when the link is handled here and the web view must not load it.
     */
    private boolean handleLink(String link) {
        String scheme = Uri.parse(link).getScheme();
        // With forwarding on, any scheme other than http or https goes to Unity instead of
        // loading: a tel: link is sent and returns true. A link with no scheme also counts as
        // non-HTTP here.
        if (mProps.forwardNonHttpLinks && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_ON_WEB_VIEW_CUSTOM_LINK, link);
            return true;
        }
        return false;
    }

    private void close() {
        if (closed) {
            return;
        }
        closed = true;
        // mLayout is still null when the precheck failed before open ran; then only the fields are
        // cleared and the listener is told.
        if (mLayout != null) {
            ((ViewGroup) mLayout.getParent()).removeView(mLayout);
            mWebView.destroy();
            if (mContext instanceof RenraTiaGameActivity) {
                ((RenraTiaGameActivity) mContext).setBackButtonListener(null);
            }
        }
        mLayout = null;
        mWebView = null;
        // Clearing the activity reference keeps a closed view from holding on to the activity.
        mContext = null;
        if (listener != null) {
            listener.onWebViewClosed();
        }
    }

    @Override
    public boolean onBackButtonPressed() {
        close();
        // Always true: while the page is shown, back closes it instead of leaving the activity.
        return true;
    }
}
