/*
 * Base for consent providers. It holds the flow options and runs a flow in two phases: run() calls
 * requestInfoUpdate until onLoaded sets loaded, and calls present after that. run() acts only
 * while this instance is the manager's current platform, so a replaced or reset platform stops
 * quietly. Outcomes and errors go through reportError to ConsentManager.onPlatformError.
 * getActivity chooses and validates the activity to present on.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.services.SdkServices
import com.velvovik.internal.content.InterstitialTimer
import consentflow.FlowConfig
import consentflow.FlowConfig.DismissListener

abstract class ConsentPlatform : Runnable {

    /**
     * The activity used to present the consent form.
     */
    private var activity: Activity? = null

    /** The listener to invoke when the consent form is dismissed. */
    private var listener: DismissListener? = null

    private var tag: String? = null

    /**
     * When false, UmpConsentPlatform reports an already obtained consent as status 3 instead of
     * showing the form again.
     */
    private var autoPresent = false

    private var loaded = false

    /**
     * While true, attachActivity can restart the flow, onActivityDestroyed is ignored, and the
     * manager treats status 12 as "wait" rather than failure.
     */
    private var waitingForActivity = true

    /** Forces consent information requests in debug mode.
     */
    private var forceTesting = false

    /**
     * Sets a debug geography for testers (EEA by default).
     */
    private var debugGeography = 1

    /**
     * Set to 3 by init when resetRetries is true; the manager decrements it on each status 11
     * retry.
     */
    private var retriesLeft = 0

    /**
     * Checks run in order: missing, windowless, destroyed, then a visible full-screen ad. Any
     * failure reports 12, which can end the flow, so callers must stop when this returns null. A
     * valid activity is cached for later calls.
     */
    protected fun getActivity(): Activity? {
        val appActivity = activity ?: SdkServices.appState().currentActivity()
        when {
            appActivity == null -> {
                Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Activity is null")
                reportError(12)
                return null
            }
            appActivity.window == null -> {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    "Consent Flow: Activity with null windows is passed in."
                )
                reportError(12)
                return null
            }
            appActivity.isDestroyed -> {
                Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Activity is destroyed")
                reportError(12)
                return null
            }
            InterstitialTimer.activeAd() != null ||
                    appActivity.javaClass.name == "com.google.android.gms.ads.AdActivity" -> {
                Log.println(Log.WARN, "CAS.AI", "Consent Flow: Fullscreen Ad is visible")
                reportError(12)
                return null
            }
        }
        activity = appActivity
        return appActivity
    }

    protected abstract fun requestInfoUpdate()

    protected abstract fun present()

    protected open fun reportError(error: Int) {
        SdkServices.consentManager().onPlatformError(this, error)
    }

    /**
     * Reports 12 only when this platform had a fixed activity and that same instance was
     * destroyed.
     */
    fun onActivityDestroyed(activity: Activity) {
        if (!waitingForActivity && activity === this.activity) {
            reportError(12)
        }
    }

    /**
     * loaded is not copied, so the replacement starts again with an info update.
     */
    fun copyFrom(failed: ConsentPlatform) {
        listener = failed.listener
        activity = failed.activity
        tag = failed.tag
        waitingForActivity = failed.waitingForActivity

        autoPresent = failed.autoPresent
        forceTesting = failed.forceTesting
        debugGeography = failed.debugGeography

        retriesLeft = failed.retriesLeft
    }

    /**
     * waitingForActivity changes only when resetRetries is false, becoming true exactly when the
     * flow has no activity. With resetRetries true it keeps its current value.
     */
    fun init(flow: FlowConfig, autoPresent: Boolean, resetRetries: Boolean) {
        this.autoPresent = autoPresent
        activity = flow.activity
        listener = flow.dismissListener
        tag = flow.tag
        debugGeography = flow.debugGeography
        forceTesting = flow.forceTesting
        if (resetRetries) retriesLeft = 3
        else waitingForActivity = flow.activity == null
    }

    fun getRetriesLeft(): Int {
        return retriesLeft
    }

    fun setRetriesLeft(count: Int) {
        retriesLeft = count
    }

    /**
     * Restarts the flow only when it is waiting and the activity differs from the stored one.
     */
    fun attachActivity(activity: Activity) {
        if (waitingForActivity && activity !== this.activity) {
            this.activity = activity
            run()
        }
    }

    fun isWaitingForActivity(): Boolean {
        return waitingForActivity
    }

    fun getDebugGeography(): Int {
        return debugGeography
    }

    fun getListener(): DismissListener? {
        return listener
    }

    fun isAutoPresent(): Boolean {
        return autoPresent
    }

    fun isForceTesting(): Boolean {
        return forceTesting
    }

    fun getTag(): String? {
        return tag
    }

    /**
     * Marks the info as loaded so later runs, such as retries or activity attachment, go straight
     * to present.
     */
    protected fun onLoaded() {
        loaded = true
        present()
    }

    fun clearListener() {
        listener = null
    }

    fun disableAutoPresent() {
        autoPresent = false
    }

    final override fun run() {
        if (SdkServices.consentManager().getPlatform() != this) return
        if (loaded) present() else requestInfoUpdate()
    }

    fun clearActivity() {
        activity = null
    }
}
