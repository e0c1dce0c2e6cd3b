/*
 * Loads and shows an app-open ad through a mediation adapter that is looked up by name. The first
 * load stores the callback and context, then on a background thread sets up the SDK and
 * initializes the adapter with this object as its init listener. onMediationInitialized resolves
 * an ad unit ID, creates and keeps the adapter ad, and loads it on the UI thread with the stored
 * callback. Later loads go straight to the kept adapter ad. Show and event callbacks are checked
 * and then forwarded to the registered listener.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.AdErrors
import com.velvovik.internal.ConfigStore
import com.velvovik.internal.SettingsStore
import com.velvovik.internal.content.AdWrapper
import com.velvovik.internal.services.PreferencesHelper
import com.velvovik.internal.services.SdkServices
import com.velvovik.mediation.MediationAdapterAd
import com.velvovik.mediation.MediationAdapterWrapper
import com.velvovik.mediation.MediationInitListener
import com.velvovik.sdk.base.ThreadExecutor
import ads.AdError
import ads.AdEventListener
import ads.AdLoadCallback
import ads.AdManager
import ads.AppOpenListener
import ads.BaseAdLoader
import ads.LoadedAd

/**
 * managerId is used to find the manager or its saved config when no AdManager was passed in.
 */
internal class AppOpenAd(
    private val managerId: String
) : BaseAdLoader(), MediationInitListener, AppOpenListener, SettingsStore {

    constructor(manager: AdManager) : this(manager.getManagerId()) {
        this.manager = manager
    }

    private var listener: AdEventListener? = null

    private var manager: AdManager? = null

    private var adapter: MediationAdapterAd? = null

    private var context: Context? = null
    /**
     * Holds the load callback while adapter initialization runs; it is cleared when handed to the
     * adapter or failed, so it is used once.
     */
    private var pendingLoadCallback: AdLoadCallback? = null

    private var showMuted = false

    override val name: String
        get() = "AppOpenAd"

    override val isAdReady: Boolean
        get() = adapter?.isReady() == true

    private fun initAdapter(context: Context, appOpenAd: AppOpenAd) {
        SdkServices.setup(context)
        PreferencesHelper.checkManifestFlags(SdkServices.appContext(), 64)

        val adapter = SdkServices.mediationManager().findAdapter("AdMob")
        // A missing adapter fails the pending load with AdError(6) instead of initializing.
        if (adapter == null) {
            Log.println(Log.WARN, "CAS.AI", "AppOpenAd: Google Ads adapter not integrated")
            appOpenAd.failLoad(AdError(6))
            return
        }

        adapter.initialize(appOpenAd)
    }

    private fun beginAdapterLoad(appOpenAd: AppOpenAd, adapterAd: MediationAdapterAd, context: Context) {
        if (SdkServices.isDebugMode())
            Log.println(Log.DEBUG, "CAS.AI", "AppOpenAd: Begin load adapter ad")

        adapterAd.load(context, false, appOpenAd.pendingLoadCallback)
        appOpenAd.pendingLoadCallback = null
    }

    private fun failLoad(error: AdError) {
        // Returns if no callback is pending, so a load failure is reported at most once.
        val callback = pendingLoadCallback ?: return
        pendingLoadCallback = null
        ThreadExecutor.runOnUiThread {
            deliverError(callback, error)
        }
    }

    private fun deliverError(callback: AdLoadCallback, error: AdError) =
        callback.onLoadFailed(error)

    override fun load(context: Context, callback: AdLoadCallback) {
        this.context = context
        val adapter = adapter
        if (adapter != null) {
            if (SdkServices.isDebugMode())
                Log.println(Log.DEBUG, "CAS.AI", "AppOpenAd: Begin load adapter ad")

            adapter.load(context, false, callback)
            // A direct load supersedes any callback still waiting for initialization.
            pendingLoadCallback = null
            return
        }

        pendingLoadCallback = callback
        ThreadExecutor.runOnBackground {
            initAdapter(context, this)
        }
    }

    override fun setListener(listener: AdEventListener) {
        this.listener = listener
    }

    override fun show(activity: Activity) {
        val adapter = adapter
        // Showing needs an adapter ad that reports ready; otherwise the error goes through
        // onAdError.
        if (adapter == null || !adapter.isReady()) {
            onAdError(AdErrors.describe(1001))
            return
        }
        // Refuses to show while the owning manager reports that it is already showing.
        if (manager?.isShowing() == true) {
            onAdError(AdErrors.describe(2002))
            return
        }
        if (SdkServices.isDebugMode())
            Log.println(Log.DEBUG, "CAS.AI", "AppOpenAd: Begin show adapter ad")

        adapter.show(activity, this, showMuted)
    }

    override fun onAdLoaded(ad: LoadedAd) {
        val wrapper = AdWrapper(ad)
        SdkServices.trackAd(wrapper, "AppOpen")
        (listener as? AppOpenListener)?.onAdLoaded(wrapper)
    }

    override fun onAdError(message: String) {
        Log.println(Log.ERROR, "CAS.AI", "$name: $message")
        // The specific message is only logged; the listener always receives AdErrors.describe(0).
        listener?.onAdError(AdErrors.describe(0))
    }

    override fun onAdDisplayed(ad: LoadedAd) {
        listener?.onAdDisplayed(ad)
    }

    override fun onAdHidden() {
        listener?.onAdHidden()
    }

    override fun onClosed() {
        listener?.onClosed()
    }

    override fun onMediationInitialized(wrapper: MediationAdapterWrapper) {
        // The context from load is used once and then released, with the SDK's context as
        // fallback.
        val context = context ?: SdkServices.contextHolder().context
        this.context = null

        // Prefers the manager passed to the constructor, otherwise looks it up by managerId.
        val manager = (this.manager as? AdManagerImpl) ?: SdkServices.findManager(managerId)
        val adUnitId: String?
        if (managerId != "demo") {
            if (manager == null) {
                // With no manager, the ad unit ID comes from saved config under a key derived from
                // managerId, falling back to default config.
                val ref = ManagerRef(managerId)
                val key = AdErrors.adUnitKey(ref)
                val remote = ConfigStore.loadSettings(context, key)
                    ?: ConfigStore.loadDefault(context, key)
                adUnitId = remote?.adUnitId
            } else {
                if (SdkServices.isAdFree())
                    adUnitId = "ca-app-pub-3940256099942544/9257395921"
                else
                    adUnitId = manager.adUnitId
            }
        } else {
            adUnitId = "ca-app-pub-3940256099942544/9257395921"
        }

        // The ID must be non-empty and contain '/', so a value such as "abc" fails the load with
        // AdError(6).
        if (adUnitId.isNullOrEmpty() || '/' !in adUnitId) {
            Log.println(Log.WARN, "CAS.AI", "AppOpenAd: Invalid AdUnit ID $adUnitId")

            failLoad(AdError(6))
            return
        }

        if (!wrapper.isInitialized()) {
            Log.println(Log.WARN, "CAS.AI", "AppOpenAd: Adapter initialization failed")
            failLoad(AdError(0))
            return
        }

        val adapterAd = wrapper.initAppOpenAd(adUnitId, this)
        if (adapterAd == null) {
            Log.println(Log.WARN, "CAS.AI", "AppOpenAd: Adapter not supported required format")
            failLoad(AdError(0))
            return
        }

        if (SdkServices.isDebugMode())
            Log.println(Log.DEBUG, "CAS.AI", "AppOpenAd: Adapter initialized")

        // Kept so that later load calls skip initialization and go to this adapter ad directly.
        adapter = adapterAd
        ThreadExecutor.runOnUiThread {
            beginAdapterLoad(this, adapterAd, context)
        }
    }
}
