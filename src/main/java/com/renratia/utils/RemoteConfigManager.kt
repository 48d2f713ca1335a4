/*
 * Loads typed config entries from a raw resource, sets up Firebase Remote Config with XML defaults
 * and a debug or release fetch interval, then fetches and activates it while also requesting the
 * installation id and a fresh token. Each of those three asynchronous results calls
 * checkRemoteConfigInitCompleted, which reports SUCCESS only once all three have arrived. Failure
 * and cancellation report their own states through the same callback. Reads look up a key's
 * declared type in the parsed entries to choose a typed getter. initConfig must run before any
 * read, because defaultConfig and firebaseApp are lateinit.
 */
package com.renratia.utils

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.renratia.Logging
import com.renratia.extensions.isDebugApp

class RemoteConfigManager(val app: Application) {
    /**
     * The type of each entry decides which typed getter both read methods use.
     */
    lateinit var defaultConfig: Config
    private lateinit var firebaseApp: FirebaseApp
    /**
     * Nothing resets this flag, so once a fetch is cancelled, getRemoteConfigs returns an empty
     * map for the life of the instance.
     */
    var isCancelled = false
    var hasSyncedWithCloud = false
    private var remoteConfigInitCallback : RemoteConfigInitCallback? = null
    var firebaseInstallationToken = ""
        private set
    var firebaseInstallationID = ""
        private set

    /**
     * Entries are parsed first and synchronously; the three requests that follow may finish in any
     * order.
     */
    fun initConfig(firebaseApp: FirebaseApp, callback: RemoteConfigInitCallback) {
        this.firebaseApp = firebaseApp
        this.remoteConfigInitCallback = callback
        parseRemoteConfigDefaults(app)
        initRemoteConfig()
        initializeFirebaseInstanceIdToken()
        initializeFirebaseInstallationId()
    }

    // Reports success once the config is synced and both installation id and token are known.
    private fun checkRemoteConfigInitCompleted() {
        // For example, if the token arrives first, the check fails; it passes only when the id and
        // the sync flag have also been set.
        if(hasSyncedWithCloud
            && !firebaseInstallationID.isBlank()
            && !firebaseInstallationToken.isBlank()) {
            Logging.logWarning(TAG, "checkRemoteConfigInitCompleted SUCCESS")
            this.remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.SUCCESS)
            // Clearing the callback means no later completion can report SUCCESS a second time.
            this.remoteConfigInitCallback = null
        }
    }

    fun getFirebaseProjectName(): String {
        // The project id is optional in the Firebase options, so a fixed string stands in when it
        // is null.
        return firebaseApp.options.projectId ?: "project-id-unidentified"
    }

    private fun initializeFirebaseInstanceIdToken() {
        // Passing true forces a refreshed token rather than a cached one.
        FirebaseInstallations.getInstance(firebaseApp).getToken(true)
            .addOnSuccessListener { result ->
                Logging.logWarning(TAG, "Firebase token received")
                firebaseInstallationToken = result.token
                checkRemoteConfigInitCompleted()
            }
            .addOnFailureListener {
                Logging.logWarning(TAG, "Failed to get firebase instance id: $it")
                // The token stays blank, so this initialisation can no longer reach SUCCESS.
                remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.FAILED_TOKEN)
            }
    }

    private fun initializeFirebaseInstallationId() {
        FirebaseInstallations.getInstance(firebaseApp).id
            .addOnSuccessListener {
                Logging.logWarning(TAG, "Firebase Installation Id: $it")
                firebaseInstallationID = it
                checkRemoteConfigInitCompleted()
            }
            .addOnFailureListener {
                Logging.logWarning(TAG, "Failed to get firebase instance id: $it")
                remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.FAILED_ID)
            }
    }

    fun getRemoteConfig(key: String): Any {
        // Returning an empty string for an unlisted key keeps first below from throwing.
        if (!defaultConfig.configs.any { it.name == key }) return ""
        return defaultConfig.configs
            .first {
                it.name == key
            }
            .let {
                // The type text is compared with the enum constant's toString, and Number values
                // come back as Long.
                when (it.type) {
                    ConfigDataType.String.toString() -> {
                        FirebaseRemoteConfig.getInstance(firebaseApp).getString(key)
                    }
                    ConfigDataType.Boolean.toString() -> {
                        FirebaseRemoteConfig.getInstance(firebaseApp).getBoolean(key)
                    }
                    ConfigDataType.Number.toString() -> {
                        FirebaseRemoteConfig.getInstance(firebaseApp).getLong(key)
                    }
                    else -> {
                        Logging.logWarning(TAG, "Unknown value type for Remote Config: $key")
                        ""
                    }
                }
            }
    }
    fun getRemoteConfigs(): Map<String, Any> {

        if (isCancelled)
            return mapOf()

        // In debug builds this refreshes the stored token but does not call
        // checkRemoteConfigInitCompleted, and the returned map does not wait for it.
        if (Logging.isDebuggingEnabled()) {
            Logging.log(TAG, "Will log remoteconfig id and token....")
            FirebaseInstallations.getInstance(firebaseApp).getToken(true)
                .addOnSuccessListener { result ->
                    Logging.log(TAG, "RemoteConfig token: ${result.token}")
                    firebaseInstallationToken = result.token
                }
                .addOnFailureListener {
                    Logging.log(TAG, "Remote Config id fetch cancelled.")
                }
        }
        val remoteConfig = FirebaseRemoteConfig.getInstance(firebaseApp)
        // If two entries share a name, associate keeps the last one.
        return defaultConfig.configs
            .associate {
                it.name to when (it.type) {
                    ConfigDataType.String.toString() -> {
                        remoteConfig.getString(it.name)
                    }
                    ConfigDataType.Boolean.toString() -> {
                        remoteConfig.getBoolean(it.name)
                    }
                    ConfigDataType.Number.toString() -> {
                        remoteConfig.getLong(it.name)
                    }
                    else -> {
                        Logging.logWarning(TAG, "Unknown value type for Remote Config: ${it.type}")
                        ""
                    }
                }
            }
    }

    private fun initRemoteConfig() {
        // The minimum fetch interval is 1 second in debuggable builds and 3600 seconds otherwise.
        val isDebuggable = app.isDebugApp()
        val remoteConfig = FirebaseRemoteConfig.getInstance(firebaseApp)
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(
                if (isDebuggable) FIREBASE_FETCH_INTERVAL_DEBUG else FIREBASE_FETCH_INTERVAL_RELEASE
            )
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)

        val defaultRemoteConfigId: Int
        // If the XML defaults are missing, the method returns before fetching, so
        // hasSyncedWithCloud is never set and SUCCESS cannot be reported.
        try {
            defaultRemoteConfigId = ResourceUtil.getResourceIdentifier(
                app, "remote_config_defaults", ResourceUtil.DefType.xml)
        } catch (e: Exception) {
            Logging.log(TAG, "Failed to initialize Remote Config. Defaults was not found")
            return
        }

        remoteConfig.setDefaultsAsync(defaultRemoteConfigId)
        try {
            // addOnCompleteListener also fires when the fetch fails, so a failed fetch still
            // counts as synced, and reads then fall back to defaults or to previously activated
            // values.
            remoteConfig.fetchAndActivate()
                .addOnCompleteListener {
                    hasSyncedWithCloud = true
                    checkRemoteConfigInitCompleted()
                    Logging.logWarning(TAG, "Remote config synced and activated.")
                }.addOnCanceledListener {
                    isCancelled = true
                    Logging.logWarning(TAG, "Remote config cancelled.")
                    remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.CANCELLED)
                }
        } catch (e: Exception) {
            Logging.logWarning(TAG, "Exception while fetching and activating config variables.")
            remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.FAILED)
        }
    }

    fun qaToolFetchAndActivateRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance(firebaseApp)
        try {
            // A one-second minimum age forces a near-immediate fetch, and activation runs after
            // completion whatever the outcome, without notifying any callback.
            remoteConfig.fetch(1)
                .addOnCompleteListener {
                    hasSyncedWithCloud = true
                    remoteConfig.activate()
                }.addOnCanceledListener {
                    isCancelled = true
                    Logging.log(TAG, "Remote config fetch cancelled.")
                }
        } catch (e: Exception) {
            Logging.log(TAG, "Exception while fetching and activating config variables.")
        }
    }

    private fun parseRemoteConfigDefaults(context: Context) {
        val resources = context.resources
        // The same resource name is looked up as raw here and as xml in initRemoteConfig. Nothing
        // here catches a failed lookup or parse, so the error propagates out of initConfig before
        // Remote Config is set up.
        val defaultRemoteConfigId = ResourceUtil.getResourceIdentifier(
            context, "remote_config_defaults", ResourceUtil.DefType.raw)

        // The stream is closed once parseConfigFile has read it.
        defaultConfig = resources.openRawResource(defaultRemoteConfigId).use { parseConfigFile(it) }
        Logging.log(TAG, "parseRemoteConfigDefaults: defaultConfig initialized")
    }

    companion object {
        @Volatile
        private var INSTANCE: RemoteConfigManager? = null
        @JvmStatic
        fun getInstance(app: Application): RemoteConfigManager {
            // Double-checked locking creates a single instance, and the Application from the first
            // call is kept; later arguments are ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RemoteConfigManager(app)
                    .also {
                        INSTANCE = it
                    }
            }
        }

        val TAG = RemoteConfigManager::class.java.simpleName
    }
}
