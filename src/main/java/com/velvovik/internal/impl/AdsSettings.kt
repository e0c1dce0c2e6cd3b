/*
 * Holds the ad configuration an app sets (intervals, loading mode, mute, age restriction, test
 * device IDs) in memory, and routes the privacy values (GDPR, CCPA, tagged audience) to
 * SdkServices.privacyPrefs(). Interval and loading-mode fields use -1 for "never set", and their
 * getters substitute defaults only in that case. applyRemoteSettings overwrites intervals with
 * remote values and sets lock bits, so from then on the app's interval setters keep the remote
 * value and only log it. applyRemoteSettings also persists the app's loading mode, or restores it
 * from preferences when the app set none.
 */
package com.velvovik.internal.impl

import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.RemoteSettings
import com.velvovik.internal.SettingsStore
import com.velvovik.internal.content.InterstitialTimer
import com.velvovik.internal.services.PreferencesHelper
import com.velvovik.internal.services.SdkServices
import ads.AdsSettingsProvider

internal class AdsSettings : AdsSettingsProvider, SettingsStore {

    /**
     * Replaceable only before the SDK is initialized; setTestDeviceIds logs an error and keeps the
     * old set afterwards.
     */
    private var testDeviceIds: Set<String> = HashSet()

    /**
     * -1 means unset, so the getters return defaults; every setter stores a value of at least 0,
     * so for example setBannerRefreshInterval(-5) stores 0 and the getter then returns 0, not 30.
     */
    private var bannerRefreshInterval = -1
    private var interstitialInterval = -1
    private var trialAdFreeInterval = -1

    private var loadingMode = -1
    /**
     * Null means never set; isAgeRestricted treats null the same as true.
     */
    private var ageRestricted: Boolean? = null
    private var muted = false

    // Bits 1, 2 and 4 lock the banner, interstitial and trial intervals to the remote values
    private var remoteLockFlags: Int = 0

    override val name: String
        get() = "AdsSettings"

    // False until a consent flow ends
    var isConsentRequired = false

    // 1 - children
    val underAgeOfConsent: Int
        get() = getTaggedAudience()

    /**
     * Obtained (3) marks consent as required, not required (4) as not; the status is returned
     * unchanged.
     */
    fun mapStatus(status: Int): Int {
        if (status == 3) isConsentRequired = true
        else if (status == 4) isConsentRequired = false
        return status
    }

    /**
     * Reads clamp a negative stored value to 0; writes outside 0..2 are only logged, while valid
     * ones go both to memory and to saved preferences under "privacy_gdpr".
     */
    override var gdprConsent: Int
        get() = SdkServices.privacyPrefs().gdprConsent.coerceAtLeast(0)
        set(value) {
            if (SdkServices.isDebugMode()) Log.println(
                Log.DEBUG, "CAS.AI", "AdsSettings: GDPR User consent " + when (value) {
                    0 -> "undefined"
                    1 -> "accepted"
                    2 -> "denied"
                    else -> "$value (Invalid value ignored)"
                }
            )

            if (value in 0..2) {
                SdkServices.privacyPrefs().gdprConsent = value
                SdkServices.privacyPrefs().saveValue(value, "privacy_gdpr")
            }
        }

    /**
     * Same scheme as gdprConsent, saved under "privacy_ccpa"; values outside 0..2 are only logged.
     */
    override var ccpaUserOptOut: Int
        get() = SdkServices.privacyPrefs().ccpaUserOptOut.coerceAtLeast(0)
        set(value) {
            if (SdkServices.isDebugMode()) Log.println(
                Log.DEBUG, "CAS.AI", "AdsSettings: CCPA User opt " + when (value) {
                    0 -> "undefined"
                    1 -> "OUT sale"
                    2 -> "IN sale"
                    else -> "$value (Invalid value ignored)"
                }
            )
            if (value in 0..2) {
                SdkServices.privacyPrefs().ccpaUserOptOut = value
                SdkServices.privacyPrefs().saveValue(value, "privacy_ccpa")
            }
        }

    /**
     * Evaluates to true for both null and true, so age restriction is on until false is set
     * explicitly.
     */
    override var isAgeRestricted: Boolean
        get() = ageRestricted != false
        set(value) {
            ageRestricted = value
        }

    override var isMuted: Boolean
        get() = muted
        set(value) {
            // Only a real change reaches the mediation manager, so repeating the current value
            // neither forwards nor logs anything.
            if (muted != value) {
                muted = value
                SdkServices.mediationManager().setMuted(value)
                if (SdkServices.isDebugMode())
                    Log.println(Log.DEBUG, "CAS.AI", "AdsSettings: Mute = $value")
            }
        }

    override val loadingModeFlags: Int
        get() = if (loadingMode < 0) 2 else loadingMode

    override val bannerRefreshIntervalSec: Int
        get() = if (bannerRefreshInterval < 0) 30 else bannerRefreshInterval

    override val interstitialIntervalSec: Int
        get() = if (interstitialInterval < 0) 0 else interstitialInterval

    override val trialAdFreeIntervalSec: Int
        get() = if (trialAdFreeInterval < 0) 0 else trialAdFreeInterval

    /**
     * Stored without range checks; a negative value keeps the getter's default of 2, and 5 is only
     * labelled "Manual" in the log.
     */
    override fun setLoadingMode(loadTypeFlags: Int) {
        loadingMode = loadTypeFlags
        if (SdkServices.isDebugMode()) Log.println(
            Log.DEBUG, "CAS.AI", "AdsSettings: Loading mode = " + if (loadTypeFlags == 5)
                "Manual" else "Auto cache $loadTypeFlags"
        )
    }

    override fun setBannerRefreshInterval(seconds: Int) {
        // Parsed as (remoteLockFlags and 1) == 1, testing the banner lock bit set by
        // applyRemoteSettings.
        val locked = remoteLockFlags and 1 == 1
        // When locked the argument is discarded and the log shows the remote value; for example,
        // remote 60 followed by a call with 20 leaves 60.
        if (!locked) bannerRefreshInterval =
            if (seconds <= 0) 0 else seconds
        if (SdkServices.isDebugMode()) Log.println(
            Log.DEBUG,
            "CAS.AI",
            "AdsSettings: Banner refresh interval = $bannerRefreshInterval (remote lock $locked)"
        )
    }

    override fun setInterstitialInterval(seconds: Int) {
        val locked = remoteLockFlags and 2 == 2
        if (!locked) interstitialInterval =
            if (seconds <= 0) 0 else seconds
        if (SdkServices.isDebugMode()) Log.println(
            Log.DEBUG,
            "CAS.AI",
            "AdsSettings: Interstitial interval = $interstitialInterval (remote lock $locked)"
        )
    }

    override fun setTrialAdFreeInterval(seconds: Int) {
        val locked = remoteLockFlags and 4 == 4
        if (!locked) trialAdFreeInterval =
            if (seconds <= 0) 0 else seconds
        if (SdkServices.isDebugMode()) Log.println(
            Log.DEBUG,
            "CAS.AI",
            "AdsSettings: Trial Ad Free interval = $trialAdFreeInterval (remote lock $locked)"
        )
    }

    override fun restartInterstitialTimer() {
        if (SdkServices.isDebugMode()) Log.println(
            Log.DEBUG, "CAS.AI", "AdsSettings: Restart Interstitial interval timer"
        )
        // Sets the shared last-shown timestamp to the current wall-clock time in milliseconds.
        InterstitialTimer.lastShownTime().set(System.currentTimeMillis())
    }

    override fun getTestDeviceIds(): Set<String> = testDeviceIds

    override fun setTestDeviceIds(ids: Set<String>) {
        if (!SdkServices.isSdkInitialized()) testDeviceIds = ids
        else Log.println(
            Log.ERROR,
            "CAS.AI",
            "AdsSettings: Test device IDs cannot be applied after initialization MediationManager!"
        )
    }

    override fun setTaggedAudience(tag: Int) {
        if (SdkServices.isDebugMode()) Log.println(
            Log.DEBUG, "CAS.AI", "AdsSettings: Tagged Audience = " + when (tag) {
                0 -> "Undefined"
                1 -> "Children"
                2 -> "NOT Children"
                else -> "$tag (Invalid value ignored)"
            }
        )
        // Only 0..2 is stored; any other tag is just logged.
        if (tag in 0..2) SdkServices.privacyPrefs().taggedAudience = tag
    }

    override fun getTaggedAudience(): Int =
        SdkServices.privacyPrefs().taggedAudience

    override fun getDebugMode(): Boolean =
        SdkServices.isDebugMode()

    override fun setDebugMode(debug: Boolean) {
        // The flag is changed before the check, so enabling debug logs this line and disabling it
        // logs nothing.
        SdkServices.setDebugLogging(debug)
        if (SdkServices.isDebugMode()) Log.println(
            Log.DEBUG, "CAS.AI", "AdsSettings: Debug Verbose logs = $debug"
        )
    }

    fun applyRemoteSettings(data: RemoteSettings) {
        // Without a current context nothing is applied, not even the remote intervals.
        val context = SdkServices.contextHolder().currentContext() ?: return
        try {
            val prefs = PreferencesHelper.getPreferences(context)
            val edit = prefs.edit()

            // A remote value of -1 means absent; 0 or more is applied and sets the lock bit, which
            // nothing in this class ever clears.
            if (data.bannerRefreshInterval > -1) {
                bannerRefreshInterval = data.bannerRefreshInterval
                remoteLockFlags = remoteLockFlags or 1
                if (SdkServices.isDebugMode())
                    Log.println(
                        Log.DEBUG, "CAS.AI", "AdsSettings [Remote Settings] " +
                                "Banner Ads refresh interval changed to " + data.bannerRefreshInterval + " sec"
                    )
            }
            if (data.interstitialInterval > -1) {
                interstitialInterval = data.interstitialInterval
                remoteLockFlags = remoteLockFlags or 2
                if (SdkServices.isDebugMode())
                    Log.println(
                        Log.DEBUG, "CAS.AI", "AdsSettings [Remote Settings] " +
                                "Interstitial Ads interval changed to " + data.interstitialInterval + " sec"
                    )
            }
            if (data.trialAdFreeInterval > -1) {
                trialAdFreeInterval = data.trialAdFreeInterval
                remoteLockFlags = remoteLockFlags or 4
                if (SdkServices.isDebugMode())
                    Log.println(
                        Log.DEBUG, "CAS.AI", "AdsSettings [Remote Settings] " +
                                "Trial Ad Free interval changed to " + data.trialAdFreeInterval + " sec"
                    )
            }

            // An app-set loading mode takes precedence and is saved; otherwise the saved mode is
            // restored, and a missing key gives -1, so the default of 2 stays.
            if (loadingMode > -1) {
                edit.putInt("pref_load_mode", loadingMode)
            } else {
                loadingMode = prefs.getInt("pref_load_mode", -1)
            }

            edit.apply()
        } catch (e: Throwable) {
            // Any failure is handed to ErrorLogger; intervals and lock bits assigned before the
            // failure stay in effect.
            ErrorLogger.throwInDebugMode(e, "Edit CAS Prefs failed: ", "CAS.AI", e)
        }
    }

}
