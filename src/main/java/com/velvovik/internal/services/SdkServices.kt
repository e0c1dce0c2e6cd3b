/*
 * The single object that owns the SDK's services: the ad settings, consent manager, privacy
 * values, app state, mediation manager and device info. setup must run before appContext,
 * getDeviceInfo or isAdFree, since those read state that setup fills. One debug flag drives
 * logging and whether ErrorLogger rethrows.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import com.velvovik.internal.consent.ConsentManager
import com.velvovik.internal.impl.AdManagerImpl
import com.velvovik.internal.impl.AdsSettings
import ads.LoadedAd
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * The SDK's one holder: creates and hands on its single services.
 */
object SdkServices {
    @JvmField
    var testMode = false

    @JvmField
    var autoPresent = false

    @JvmField
    var userId = ""

    /**
     * Keeps at most two decimals with a '.' separator, whatever the device locale. For example,
     * 1.234 becomes "1.23" and 2.0 becomes "2".
     */
    val formatForPrice = DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH))

    // Filled by AdManagerImpl, read by findManager
    internal val managers = HashMap<String, AdManagerImpl>()

    /**
     * isDebugMode, isDebugEnabled and isLogEnabled all read this one flag.
     */
    private var debug = false
    private var initialized = false
    /**
     * These services exist as soon as the object is first touched, before setup.
     */
    private val settings = AdsSettings()
    private val consentManager = ConsentManager()
    private val privacy = PrivacyPrefs()
    private val appState = AppState()
    private val mediationManager = MediationManager()
    /**
     * Reading it before setup throws an UninitializedPropertyAccessException.
     */
    private lateinit var deviceInfo: DeviceInfo

    /**
     * Runs once per application context.
     */
    @Synchronized
    fun setup(context: Context) {
        // Any context maps to its application, so passing an activity later still finds the same
        // context.
        val app = context.applicationContext
        // Called again with the same application, it returns at once. A different application runs
        // setup again, which registers the callbacks again, replaces DeviceInfo and reloads the
        // privacy values.
        if (initialized && appState.context === app) return
        appState.context = app
        (app as Application).registerActivityLifecycleCallbacks(appState)
        deviceInfo = DeviceInfo(app)
        privacy.load(app)
        initialized = true
    }

    fun isSdkInitialized() = initialized

    fun appContext(): Context = appState.context

    fun isDebugMode() = debug

    fun isDebugEnabled() = debug

    fun isLogEnabled() = debug

    fun setDebugLogging(debug: Boolean) {
        this.debug = debug
    }

    fun isTestMode() = testMode

    fun isAutoPresentEnabled() = autoPresent

    fun getUserId() = userId

    internal fun settings() = settings

    fun consentManager() = consentManager

    fun privacyPrefs() = privacy

    fun getPrivacy() = privacy

    fun appState() = appState

    fun contextHolder() = appState

    fun getDeviceInfo() = deviceInfo

    fun connectivity() = deviceInfo

    fun mediationManager() = mediationManager

    fun isActivityProvided() = appState.currentActivity() != null

    /**
     * Makes the activity current at once, without waiting for its resume.
     */
    fun trackActivity(activity: Activity) {
        setup(activity)
        appState.activity = activity
    }

    fun onFlowFinished() {
        if (isDebugMode()) Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Finished")
    }

    /**
     * Null for an id that no manager has registered.
     */
    fun findManager(id: String): AdManagerImpl? = managers[id]

    /**
     * True during the trial ad free interval counted from the app's first install.
     */
    fun isAdFree(): Boolean {
        val context = appContext()
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        // The interval is widened to Long before multiplying, so a large value cannot overflow
        // Int. With 3600 seconds, the first hour after first install is ad free; with 0, it never
        // is once the clock passes the install time.
        return System.currentTimeMillis() - installed < settings.trialAdFreeIntervalSec * 1000L
    }

    fun trackAd(ad: LoadedAd, format: String) {
        // Logs only in debug mode; otherwise nothing is recorded.
        if (isDebugMode()) Log.println(Log.DEBUG, "CAS.AI", "$format ad loaded: $ad")
    }
}
