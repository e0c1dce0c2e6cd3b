/*
 * All the work runs in the constructor. It sets up the SDK, registers the manager under its id and
 * derives the settings key. It loads the settings, merges any consent flow, then passes the
 * settings to the ad settings, to DeviceInfo for block lists and to the consent manager. isShowing
 * reads global state, not anything held by this manager.
 */
package com.velvovik.internal.impl

import android.content.Context
import com.velvovik.internal.AdErrors
import com.velvovik.internal.ConfigStore
import com.velvovik.internal.content.InterstitialTimer
import com.velvovik.internal.services.SdkServices
import ads.AdManager

/**
 * Sets the SDK up and applies the manager's settings: those saved for its id, else the app's
 * raw resource of that name.
 */
class AdManagerImpl(
    context: Context,
    private val managerId: String,
    consent: ConsentBuilder? = null
) : AdManager {

    val adUnitId: String?

    init {
        SdkServices.setup(context)
        // A second manager with the same id replaces the first in the registry that findManager
        // reads.
        SdkServices.managers[managerId] = this
        val key = AdErrors.adUnitKey(ManagerRef(managerId))
        // Saved settings win; the bundled resource is read only when nothing parseable is saved.
        // With neither, adUnitId is null and no settings are applied.
        val settings = ConfigStore.loadSettings(context, key) ?: ConfigStore.loadDefault(context, key)
        adUnitId = settings?.adUnitId
        // The flow is merged first, so it is in place when onConsentChanged runs below.
        consent?.let { SdkServices.consentManager().mergeFlow(it) }
        settings?.let {
            SdkServices.settings().applyRemoteSettings(it)
            SdkServices.getDeviceInfo().remoteSettings = it
            SdkServices.consentManager().onConsentChanged(it)
        }
    }

    override fun getManagerId() = managerId

    /**
     * True while any fullscreen ad is on screen, whichever manager showed it.
     */
    override fun isShowing() = InterstitialTimer.activeAd() != null
}
