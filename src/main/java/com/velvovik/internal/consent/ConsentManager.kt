/*
 * Coordinates at most one consent flow at a time. pendingFlow holds options gathered before remote
 * settings arrive: mergeFlow copies caller options into it, and onConsentChanged consumes it once
 * and starts it on a background thread. startFlow picks a platform (UMP when platformType is 2 and
 * it can be created, otherwise the simple GDPR one), stores it and runs it. Platforms report back
 * through onPlatformError or fallbackToSimplePlatform, which retry, wait for an activity, swap
 * platforms, or reset. A reset delivers the final status to the listener through finishFlow on the
 * main thread.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.RemoteSettings
import com.velvovik.internal.SettingsStore
import com.velvovik.internal.impl.ConsentBuilder
import com.velvovik.internal.services.SdkServices
import com.velvovik.sdk.base.ThreadExecutor
import com.google.android.ump.UserMessagingPlatform
import consentflow.FlowConfig
import consentflow.FlowConfig.DismissListener

class ConsentManager : SettingsStore {

    /**
     * Non-null while a flow runs. startFlow rejects new flows with status 13 while it is set, and
     * platform callbacks are ignored unless they come from this exact instance.
     */
    private var platform: ConsentPlatform? = null
    /**
     * Starts as a default config so that options merged early are kept. Once it is set to null, by
     * onConsentChanged, a disabled mergeFlow or startFlow, later merges and automatic starts do
     * nothing.
     */
    private var pendingFlow: FlowConfig? = FlowConfig()

    // 0 - disabled, 1 - simple GDPR platform, 2 - Google User Messaging platform
    private var platformType = 2
    /**
     * Set when a flow starts; cleared by resetStatus and again in finishFlow.
     */
    private var presented = false

    fun getPlatform(): ConsentPlatform? {
        return platform
    }

    fun isPresented(): Boolean {
        return presented
    }

    /**
     * Unknown codes are logged as "failed internal". The listener runs through
     * ThreadExecutor.runAsync, and invokeDismissListener logs any exception the listener throws
     * instead of letting it propagate.
     */
    private fun notifyStatus(status: Int, listener: DismissListener?) {
        if (SdkServices.isLogEnabled()) {
            val statusString = when (status) {
                11 -> "no internet connection"
                10 -> "failed internal"
                4 -> "not required"
                5 -> "unavailable"
                13 -> "failed due to another dialog already shown"
                12 -> "failed without UI Context"
                3 -> "obtained"
                else -> "failed internal"
            }
            Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Status: $statusString")
        }
        listener?.run {
            ThreadExecutor.runAsync { invokeDismissListener(this, status) }
        }
    }

    /**
     * platformType is always updated, even when there is no pending flow, but the pending flow is
     * consumed at most once.
     */
    fun onConsentChanged(data: RemoteSettings) {
        platformType = data.platformType
        val flow = pendingFlow ?: return
        pendingFlow = null

        if (!flow.isEnabled) return
        // With the platform disabled, reports 5 when consent is required and 4 otherwise, without
        // creating a platform.
        if (platformType == 0) {
            val status = if (SdkServices.settings().isConsentRequired)
                5
            else 4
            notifyStatus(status, flow.dismissListener)
            return
        }
        if (SdkServices.isTestMode()) {
            flow.forceTesting = true
        }
        if (SdkServices.isLogEnabled()) {
            Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Presented automatically")
        }
        presented = true
        // presentFlowAsync starts with autoPresent false and resetRetries true, so the platform
        // begins with 3 network retries.
        ThreadExecutor.runAsync { presentFlowAsync(this, flow) }
    }

    /**
     * Only non-null activity, listener and tag from the builder override the pending values;
     * debugGeography and forceTesting are always copied. A disabled builder flow cancels the
     * automatic start by dropping pendingFlow.
     */
    fun mergeFlow(builder: ConsentBuilder) {
        val pending = pendingFlow ?: return
        val flow = builder.getFlow() ?: return
        if (!flow.isEnabled) {
            if (SdkServices.isLogEnabled()) {
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Auto present disabled")
            }
            pendingFlow = null
            return
        }
        flow.dismissListener?.run { pending.dismissListener = this }
        flow.activity?.run { pending.activity = this }
        flow.tag?.run { pending.tag = this }
        pending.debugGeography = flow.debugGeography
        pending.forceTesting = flow.forceTesting
    }

    /**
     * platform is cleared right away so a new startFlow is not rejected. finishFlow then maps the
     * status through settings().mapStatus on the main thread before notifying.
     */
    private fun resetStatus(status: Int, listener: DismissListener?) {
        platform = null
        presented = false
        ThreadExecutor.runOnMain { finishFlow(status, this, listener) }
    }

    /**
     * Stale platforms are ignored. The replacement copies the listener, activity, options and
     * retries, and is stored as platform before run(), because run() does nothing unless it is the
     * current platform.
     */
    fun fallbackToSimplePlatform(failed: ConsentPlatform) {
        if (failed != platform) return

        if (failed is SimpleGdprPlatform) {
            // The simple platform has no further fallback
            resetStatus(10, failed.getListener())
            return
        }

        // A later startFlow skips the UMP branch while platformType stays 1, that is, until
        // onConsentChanged sets it again.
        platformType = 1
        if (SdkServices.isLogEnabled()) {
            Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Create Simple GDPR platform")
        }
        val replacement = SimpleGdprPlatform()
        replacement.copyFrom(failed)
        this.platform = replacement
        replacement.run()
    }

    /**
     * Status 11 retries while retriesLeft is positive, rescheduling the same platform. For
     * example, 3 retries allow four attempts, and the fourth 11 ends the flow. Status 12 while
     * waiting for an activity only clears the activity, so attachActivity can resume later. Every
     * other case ends the flow.
     */
    fun onPlatformError(failed: ConsentPlatform, status: Int) {
        if (failed != platform) return

        when (status) {
            11 -> {
                if (failed.getRetriesLeft() > 0) {
                    failed.setRetriesLeft(failed.getRetriesLeft() - 1)
                    ThreadExecutor.schedule(1000, failed)
                    return
                }
            }
            12 -> {
                if (failed.isWaitingForActivity()) {
                    // Wait for another activity to be attached
                    failed.clearActivity()
                    return
                }
            }
        }
        // Reset runs first so the listener reaches finishFlow before the failed platform drops its
        // activity and listener.
        resetStatus(status, failed.getListener())
        failed.clearActivity()
        failed.clearListener()
    }

    fun startFlow(flow: FlowConfig, autoPresent: Boolean, resetRetries: Boolean) {
        // An explicit start cancels any pending automatic start.
        pendingFlow = null
        if (platform != null) {
            notifyStatus(13, flow.dismissListener)
            return
        }
        if (platformType == 0) {
            resetStatus(5, null)
            val status = if (SdkServices.settings().isConsentRequired)
                5
            else 4
            notifyStatus(status, flow.dismissListener)
            return
        }
        // When activity tracking is not provided but the caller passed an activity, presentFlow
        // tracks that activity on the main thread and then calls startFlow again.
        if (!SdkServices.isActivityProvided()) {
            flow.activity?.run {
                ThreadExecutor.runOnMain { presentFlow(this, flow, autoPresent, resetRetries) }
                return
            }
        }
        val context = SdkServices.appState().currentContext()
        if (context == null) {
            // Not enough context for obtain consent
            resetStatus(12, null)
            notifyStatus(12, flow.dismissListener)
            return
        }
        // The UMP class reference sits inside try so that a build without UMP yields null here
        // instead of throwing further.
        var consentPlatform: ConsentPlatform? = null
        if (platformType == 2) {
            val umpClass = try {
                UserMessagingPlatform::class.java
            } catch (e: Throwable) {
                null
            }
            if (umpClass != null) {
                if (SdkServices.isLogEnabled()) {
                    Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Create Google User Messaging platform")
                }
                try {
                    consentPlatform = ConsentDialogs.createPlatform(context)
                } catch (e: Exception) {
                    Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Failed: $e")
                }
            }
            if (consentPlatform == null) {
                if (SdkServices.isLogEnabled()) {
                    Log.println(
                        Log.DEBUG,
                        "CAS.AI",
                        "Consent Flow: Google User Messaging platform not included in build"
                    )
                }
            }
        }
        // Covers platformType 1 and any case where the UMP platform could not be created.
        if (consentPlatform == null) {
            if (SdkServices.isLogEnabled()) {
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Create Simple GDPR platform")
            }
            consentPlatform = SimpleGdprPlatform()
        }
        // platform must be assigned before the async run, since run() checks that it is the
        // current platform.
        consentPlatform.init(flow, autoPresent, resetRetries)
        platform = consentPlatform
        presented = true
        ThreadExecutor.runAsync(consentPlatform)
    }

    override fun getLogTag(): String {
        return "Consent Flow"
    }

    private companion object {

        /**
         * Marks the flow not presented, notifies with the mapped public status, then lets
         * SdkServices know the flow finished.
         */
        fun finishFlow(status: Int, consentManager: ConsentManager, listener: DismissListener?) {
            val statusPublic = SdkServices.settings().mapStatus(status)
            consentManager.presented = false
            consentManager.notifyStatus(statusPublic, listener)
            SdkServices.onFlowFinished()
        }

        fun invokeDismissListener(listener: DismissListener, status: Int) {
            try {
                listener.onDismiss(status)
            } catch (tr: Throwable) {
                Log.e("CAS.AI", "Consent Flow on dismiss listener error: ${tr.javaClass.name}", tr)
            }
        }

        /**
         * Tracks the activity first so that the nested startFlow can find a current context.
         */
        fun presentFlow(activity: Activity, flow: FlowConfig, autoPresent: Boolean, resetRetries: Boolean) {
            SdkServices.trackActivity(activity)
            SdkServices.consentManager().startFlow(flow, autoPresent, resetRetries)
        }

        fun presentFlowAsync(consentManager: ConsentManager, flow: FlowConfig) {
            consentManager.startFlow(flow, autoPresent = false, resetRetries = true)
        }
    }
}
