/*
 * Gives Unity a set of native entry points that start video playback, web views, the settings
 * screen, gallery saves and remote-config queries, and report back by sending messages to the
 * "TocaGrowTool" object through UnityMessenger. Both video methods share one launch timestamp and
 * the web view has its own, so repeated taps inside a short window are dropped. On the Nextbook
 * platform, opening a web view first shows a confirmation prompt that is kept in the dialog field.
 * onLifecycleEvent dismisses that prompt on pause and sends its stored disappear callback, and it
 * unregisters from and re-registers with the default EventBus as the app pauses and resumes.
 */
package com.renratia

import android.app.Activity
import android.content.Intent
import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.renratia.activity.TocaSettingsActivity
import com.renratia.events.Events
import com.renratia.events.PausableDialog
import com.renratia.plugin.AndroidGallery
import com.renratia.utils.FileManager
import com.renratia.utils.RemoteConfigManager
import com.renratia.utils.UnityMessenger
import com.renratia.video.VideoPlayer
import com.renratia.video.VideoPlayerProperties
import com.renratia.view.TocaWebView
import com.renratia.view.TocaWebViewProperties
import com.unity3d.player.UnityPlayer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

object NativeBridge {
    private val TAG = NativeBridge::class.java.simpleName
    /**
     * Time of the last accepted video launch in epoch milliseconds; it starts at 0, so the first
     * call always passes the throttle check.
     */
    private var lastVideoOpen = 0L
    /**
     * Time of the last accepted web view launch, checked against WEB_LAUNCH_THRESHOLD in the same
     * way as lastVideoOpen.
     */
    private var lastWebOpen = 0L

    /**
     * The Nextbook prompt currently on screen, together with the Unity callback to send if it is
     * dismissed from outside; null once a button or cancel handler has run cleanDialog.
     */
    private var dialog: PausableDialog? = null

    private val VIDEO_LAUNCH_THRESHOLD: Long = 1000
    /**
     * The web window is 2000 ms, twice the video window.
     */
    private val WEB_LAUNCH_THRESHOLD: Long = 2000

    fun CopyStreamingAssetToDestination(assetRoot: String, destination: String): Boolean {
        // The !! turns a null result from FileManager into a NullPointerException, so Unity only
        // ever receives true or false.
        return FileManager.copyAssetToDestination(assetRoot, destination)!!
    }

    fun GetSdkLevel(): Int {
        return android.os.Build.VERSION.SDK_INT
    }

    fun PlayIntroMovie(filename: String) {
        // Plays full-screen with no controls or close button; a touch or the end of the clip
        // closes it, and removeIntroOverview is set. The shared video throttle still applies.
        PlayMovieAsView(
            filename,
            1f,
            1f,
            1f,
            1f,
            0.0f,
            VideoPlayerProperties.AspectRatio.ASPECT_FILL.value,
            isStreamingAsset = false,
            showCloseButton = false,
            closeOnTouch = true,
            closeOnFinish = true,
            showMediaControls = false,
            removeIntroOverview = true
        )
    }

    @JvmOverloads
    fun PlayMovieAsView(
        filename: String,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float,
        startTime: Float,
        aspect: Int,
        isStreamingAsset: Boolean,
        showCloseButton: Boolean = false,
        closeOnTouch: Boolean = false,
        closeOnFinish: Boolean = true,
        showMediaControls: Boolean = false,
        removeIntroOverview: Boolean = false
    ) {

        // Example: if the last launch was at 10_000 and now is 10_500, then 11_000 > 10_500 and
        // the call is dropped. At exactly 11_000 it is accepted. A rejected call leaves the
        // timestamp alone, so it does not extend the window.
        if (lastVideoOpen + VIDEO_LAUNCH_THRESHOLD > System.currentTimeMillis()) {
            Logging.log(TAG, "playing video too soon. can only play it once every second, you'll have to wait a bit....")
            return
        }

        lastVideoOpen = System.currentTimeMillis()
        Logging.log(
            TAG, "PlayMovieAsView($filename, $red, $green, $blue, $alpha, $startTime, $aspect, $isStreamingAsset, $showCloseButton, $closeOnTouch, $closeOnFinish, $showMediaControls, $removeIntroOverview)"
        )

        // startTime is truncated to whole units by toInt(): 2.9 becomes 2.
        val props = VideoPlayerProperties.Builder(filename)
            .showUi(showMediaControls)
            .showCloseButton(showCloseButton)
            .closeOnClick(closeOnTouch)
            .closeOnFinish(closeOnFinish)
            .red(red)
            .blue(blue)
            .green(green)
            .alpha(alpha)
            .startPos(startTime.toInt())
            .aspectFit(aspect)
            .removeIntroOverview(removeIntroOverview)
            .build()

        // WillAppear goes out before the player starts, and the listener sends the matching
        // DidDisappear when the player reports back. Each accepted call creates a new VideoPlayer.
        UnityMessenger.sendMessage("TocaGrowTool", "InvokeOnVideoWillAppear", "ok")
        val player = VideoPlayer()
        player.setVideoPlayerListener {
            UnityMessenger.sendMessage("TocaGrowTool", "InvokeOnVideoDidDisappear", "ok")
        }
        player.init(UnityPlayer.currentActivity, props, null)
    }

    fun CopyStreamingAssetToInternalStorage(assetRoot: String): Boolean {
        Log.i(TAG, "CopyStreamingAssetToInternalStorage($assetRoot)")
        return FileManager.copyAssetToInternalStorage(assetRoot)!!
    }

    @Subscribe()
    fun onLifecycleEvent(event: Events.OnLifecycleEvent) {
        Logging.log(TAG, "onLifecycleEvents($event)")
        // Only PAUSE and RESUME are handled; every other lifecycle value is ignored.
        when (event.event) {
            Events.Lifecycle.PAUSE -> {
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this)
                }
                if (dialog != null) {
                    // A prompt that is still open during a pause is dismissed on the UI thread,
                    // and its stored callback is sent so that Unity gets the same disappear
                    // message a cancel would have produced.
                    if (dialog!!.dialog.isShowing) {
                        UnityPlayer.currentActivity.runOnUiThread {
                            Logging.log(TAG, "OnPauseEvent -> Will dismiss dialog.")

                            dialog!!.dialog.dismiss()
                            UnityMessenger.sendMessage("TocaGrowTool", dialog!!.callback, "ok")
                        }
                    }
                }
            }
            Events.Lifecycle.RESUME -> {
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this)
                }
            }
            else -> {}
        }
    }

    /**
     * Called from the prompt's button and cancel handlers so that later pauses do not act on a
     * prompt the user has already answered.
     */
    private fun cleanDialog() {
        dialog = null
    }

    fun OpenWebView(
        url: String,
        callbackDidAppear: String,
        callbackDidDisappear: String,
        appendHomeButtonParams: Boolean,
        forwardInternalHrefs: Boolean,
        precheckServer: Boolean
    ) {

        // Example: with the web view last opened at 5_000, a call at 6_500 is dropped because
        // 7_000 > 6_500, and a call at 7_000 goes ahead.
        if (lastWebOpen + WEB_LAUNCH_THRESHOLD > System.currentTimeMillis()) {
            Logging.log(TAG, "opening webview too soon. can only open it once every second, you'll have to wait a bit....")
            return
        }

        lastWebOpen = System.currentTimeMillis()
        Logging.log(TAG, java.lang.String.format("PlayIntroMovie(%s) -> Found UnityInterface. Will show url with %s", url, TocaWebView::class.java.simpleName))

        // On Nextbook the web view opens only after the user confirms; on every other platform it
        // opens at once.
        if (TocaConfiguration.platform === TocaConfiguration.Platform.Nextbook) {
            // The dialog is built and shown on the UI thread because this method may be called
            // from Unity's thread.
            UnityPlayer.currentActivity.runOnUiThread {
                val builder: AlertDialog.Builder = AlertDialog.Builder(UnityPlayer.currentActivity, R.style.RenraTiaTheme_Dialog)
                // Continue clears the stored prompt before opening, so the appear and disappear
                // callbacks then come from the web view itself.
                builder.setPositiveButton(R.string.nextbook_native_prompt_continue){_, _ ->
                    cleanDialog()
                    _openWebView(url, callbackDidAppear, callbackDidDisappear, appendHomeButtonParams, forwardInternalHrefs, precheckServer)
                }

                // Cancelling sends only the disappear callback; in this path Unity never receives
                // callbackDidAppear.
                val cancel = {
                    UnityMessenger.sendMessage("TocaGrowTool", callbackDidDisappear, "ok")
                    cleanDialog()
                }
                builder.setNegativeButton(R.string.nextbook_native_prompt_cancel){_, _ -> cancel()}
                // Back or a touch outside the prompt counts as cancel.
                builder.setOnCancelListener { cancel() }

                builder.setMessage(R.string.nextbook_native_prompt_message)
                    .setTitle(null)

                // The disappear callback is stored with the dialog so that the pause handler can
                // report it.
                dialog = PausableDialog(builder.create(), callbackDidDisappear)

                dialog!!.dialog.show()

            }
        }
        else
        {
            _openWebView(url, callbackDidAppear, callbackDidDisappear, appendHomeButtonParams, forwardInternalHrefs, precheckServer)
        }
    }

    /**
     * Builds the properties, sends the appear callback, then shows a new TocaWebView whose
     * listener sends the disappear callback, all on the current Unity activity.
     */
    private fun _openWebView(url:String,callbackDidAppear: String,callbackDidDisappear: String,appendHomeButtonParams: Boolean, forwardInternalHrefs: Boolean,precheckServer: Boolean)
    {
        val props = TocaWebViewProperties.Builder(url)
            .callbackDidAppear(callbackDidAppear)
            .callbackDidDisappear(callbackDidDisappear)
            .appendHomeButtonParameter(appendHomeButtonParams)
            .forwardNonHttpLinks(forwardInternalHrefs)
            .precheckServer(precheckServer)
            .build()

        UnityMessenger.sendMessage("TocaGrowTool", props.callbackDidAppear, "ok");
        val view = TocaWebView()
        view.setWebViewListener {
            UnityMessenger.sendMessage("TocaGrowTool", props.callbackDidDisappear, "ok");
        }
        view.show(UnityPlayer.currentActivity, props, null)
    }

    /**
     * Unlike PlayMovieAsView, this method logs before the throttle check. Its UI flags are fixed:
     * a close button is shown, and neither a tap nor the end of the video closes the player.
     */
    @JvmOverloads
    fun PlayMovieWithProperties(
        filename: String,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float,
        startTime: Float,
        aspectFit: Int,
        isAbsolutePath: Boolean = false
    ) {

        Logging.log(TAG, "PlayMovieWithProperties($filename, $red, $green, $blue, $alpha, $startTime, $aspectFit, $isAbsolutePath)")

        if (lastVideoOpen + VIDEO_LAUNCH_THRESHOLD > System.currentTimeMillis()) {
            Logging.log(TAG, "playing video too soon. can only play it once every second, you'll have to wait a bit....")
            return
        }

        lastVideoOpen = System.currentTimeMillis()

        // No removeIntroOverview is set here, so the builder's own default applies.
        val props = VideoPlayerProperties.Builder(filename)
            .showUi(false)
            .showCloseButton(true)
            .closeOnClick(false)
            .closeOnFinish(false)
            .red(red)
            .blue(blue)
            .green(green)
            .alpha(alpha)
            .startPos(startTime.toInt())
            .aspectFit(aspectFit)
            .build()

        UnityMessenger.sendMessage("TocaGrowTool", "InvokeOnVideoWillAppear", "ok")
        val player = VideoPlayer()
        player.setVideoPlayerListener {
            UnityMessenger.sendMessage("TocaGrowTool", "InvokeOnVideoDidDisappear", "ok")
        }
        player.init(UnityPlayer.currentActivity, props, null)
    }

    /**
     * Passes the four strings unchanged as Intent extras; the settings JSON goes under the
     * "com.renratia.settings.json" key.
     */
    fun ShowSettings(settings:String, growtoolVersion:String, crosspromoMode:String, parentsUrl:String)
    {
        Logging.log(TAG, java.lang.String.format("ShowSettings(%s, %s, %s, %s)", settings, growtoolVersion, crosspromoMode, parentsUrl))
        val activity = UnityPlayer.currentActivity
        val intent: Intent = Intent(activity, TocaSettingsActivity::class.java).apply {
            putExtra("com.renratia.settings.json",settings);
            putExtra("growtoolVersion",growtoolVersion);
            putExtra("crosspromoMode",crosspromoMode);
            putExtra("parentsUrl",parentsUrl);
        }
        activity.startActivity(intent)
    }

    fun ToggleSettings(visible:Boolean)
    {
        // Each toggle posts a CrossPromoEvent whose map holds a single action flag; whoever
        // subscribes to that event acts on it.
        EventBus.getDefault().post(Events.CrossPromoEvent(mapOf(Events.CrossPromoAction.SETTINGS to visible)))
    }

    fun ToggleGrownups(visible:Boolean)
    {
        EventBus.getDefault().post(Events.CrossPromoEvent(mapOf(Events.CrossPromoAction.GROWNUPS to visible)))
    }

    fun TogglePromo(visible:Boolean,url:String)
    {
        // Only the promo toggle also carries a URL in the event.
        EventBus.getDefault().post(Events.CrossPromoEvent(mapOf(Events.CrossPromoAction.PROMO to visible),url))
    }

    fun ToggleGuiEnabled(enabled:Boolean)
    {
        EventBus.getDefault().post(Events.CrossPromoEvent(mapOf(Events.CrossPromoAction.ENABLE to enabled)))
    }

    fun SaveImage(path:String,albumName:String,prefix:String)
    {
        // The call passes prefix before albumName, in a different order from this method's own
        // parameters.
        AndroidGallery.SavePhoto(UnityPlayer.currentActivity, path, prefix, albumName)
    }
    // Panasonic specific
    fun ShowFlightCloseButton()
    {
        // Only logs a message on this build.
        Logging.log(TAG,"ShowFlightCloseButton only implemented on Panasonic branches")
    }

    //Firebase Remote Config Functions
    fun QaToolFetchAndActivateRemoteConfig(context: Activity) {
        // Each remote-config method fetches the RemoteConfigManager instance through the
        // activity's Application rather than through the activity itself.
        val application = context.application
        RemoteConfigManager.getInstance(application).qaToolFetchAndActivateRemoteConfig()
    }

    fun QaToolGetFirebaseProjectName(context: Activity): String {
        val application = context.application
        return RemoteConfigManager.getInstance(application).getFirebaseProjectName()
    }

    fun GetRemoteConfigs(context: Activity): String {
        val application = context.application
        val map = RemoteConfigManager.getInstance(application).getRemoteConfigs()
        // A new Moshi and a raw Map adapter are built on every call to turn the config map into a
        // JSON string for Unity.
        val moshi: Moshi = Moshi.Builder().build()
        val jsonAdapter: JsonAdapter<Map<*, *>> = moshi.adapter<Map<*, *>>(
            Map::class.java
        )
        return jsonAdapter.toJson(map)
    }

    fun GetFirebaseInstallationToken(context: Activity): String {
        val application = context.application
        return RemoteConfigManager.getInstance(application).firebaseInstallationToken
    }

    fun GetFirebaseInstallationID(context: Activity): String {
        val application = context.application
        return RemoteConfigManager.getInstance(application).firebaseInstallationID
    }

}
