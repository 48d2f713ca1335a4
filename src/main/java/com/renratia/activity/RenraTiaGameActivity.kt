/*
 * Hosts Unity's player as the whole content view and links the plug-in to it over the default
 * EventBus. onCreate builds the player and registers this activity on the bus. It then starts
 * session tracking, analytics and remote config, and on a first start only it adds the
 * expansion-check fragment, which reports back through onFragmentComplete. The lifecycle callbacks
 * post OnLifecycleEvent values on the bus. Bus events sent here pause or resume the player and
 * show, hide or enable the three cross-promo tiles. A listener set through setBackButtonListener
 * gets the first say on the back button.
 */
package com.renratia.activity

import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.google.firebase.FirebaseApp
import com.renratia.Logging
import com.renratia.NativeBridge
import com.renratia.activity.tasks.ExpansionComplete
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.activity.tasks.OnFragmentResultListener
import com.renratia.crosspromo.GrownupsTile
import com.renratia.crosspromo.PromoTile
import com.renratia.crosspromo.SettingsTile
import com.renratia.events.Events
import com.renratia.plugin.FirebaseAnalyticsManager
import com.renratia.tracking.AnalyticsSessionTracker
import com.renratia.tracking.SessionTrackedActivity
import com.renratia.utils.RemoteConfigManager
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The game's activity: hosts Unity's player and joins the plug-in's parts to it through the event
 * bus, the back button, the session tracker, analytics, remote config and the expansion check.
 */
open class RenraTiaGameActivity : FragmentActivity(), SessionTrackedActivity, OnFragmentResultListener {

    /**
     * Returning true consumes the press; false, or no listener at all, lets the activity handle
     * back as usual.
     */
    interface BackButtonListener {
        fun onBackButtonPressed(): Boolean
    }

    protected lateinit var mUnityPlayer: UnityPlayer
    private var backButtonListener: BackButtonListener? = null
    private val settingsTile = SettingsTile()
    private val grownupsTile = GrownupsTile()
    private val promoTile = PromoTile()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mUnityPlayer = UnityPlayer(this)
        setContentView(mUnityPlayer)
        // Registering makes the bus call the @Subscribe methods below; it lasts until onDestroy
        // unregisters.
        EventBus.getDefault().register(this)

        AnalyticsSessionTracker.init(this)
        FirebaseAnalyticsManager.initializeFirebaseAnalytics(this)
        RemoteConfigManager.getInstance(application).initConfig(FirebaseApp.initializeApp(this)) { state ->
            Logging.log(TAG, "Remote config state: $state")
        }

        // On a recreated activity the fragment manager restores the fragment itself, so adding it
        // again would make two.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ExpansionFragment.newInstance(), ExpansionFragment.TAG)
                .commit()
        }
    }

    override fun onFragmentComplete(result: ExpansionComplete) {
        Logging.log(TAG, "onFragmentComplete($result)")
        supportFragmentManager.findFragmentByTag(ExpansionFragment.TAG)?.let {
            // commitAllowingStateLoss lets the removal go through even when the result arrives
            // after the activity saved its state, where commit would throw.
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
    }

    fun setBackButtonListener(listener: BackButtonListener?) {
        backButtonListener = listener
    }

    override fun onBackPressed() {
        if (backButtonListener?.onBackButtonPressed() == true) {
            return
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        val resume = Events.OnLifecycleEvent(Events.Lifecycle.RESUME)
        // NativeBridge leaves the bus on every pause, so it gets every resume from here.
        NativeBridge.onLifecycleEvent(resume)
        EventBus.getDefault().post(resume)
    }

    override fun onPause() {
        // PAUSE goes out before super.onPause, while the activity is still in its resumed state.
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.PAUSE))
        super.onPause()
    }

    override fun onDestroy() {
        // DESTROY is posted while this activity is still registered; afterwards the bus drops it
        // and no longer holds a reference to it.
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.DESTROY))
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        EventBus.getDefault().post(Events.OnConfigurationChangedEvent(newConfig))
    }

    @Subscribe
    fun onPauseUnity(event: Events.PauseUnityEvent) {
        mUnityPlayer.pause()
    }

    @Subscribe
    fun onResumeUnity(event: Events.ResumeUnityEvent) {
        mUnityPlayer.resume()
    }

    @Subscribe
    fun onCrossPromoEvent(event: Events.CrossPromoEvent) {
        // Each (action, on) entry is applied in order. For example, SETTINGS to true and then
        // GROWNUPS to true shows both tiles, and ENABLE to false disables all three tiles at once.
        for ((action, on) in event.actions) {
            when (action) {
                Events.CrossPromoAction.SETTINGS -> if (on) settingsTile.show(this) else settingsTile.hide(this)
                Events.CrossPromoAction.GROWNUPS -> if (on) grownupsTile.show(this) else grownupsTile.hide(this)
                Events.CrossPromoAction.PROMO -> if (on) promoTile.show(event.url, this) else promoTile.hide(this)
                Events.CrossPromoAction.ENABLE -> listOf(settingsTile, grownupsTile, promoTile).forEach { it.setEnabled(on, this) }
            }
        }
    }

    companion object {
        private val TAG = RenraTiaGameActivity::class.java.simpleName
    }
}
