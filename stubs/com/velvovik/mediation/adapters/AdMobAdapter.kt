// Stand-in for the Google Ads (AdMob) mediation adapter, an ad service that is not rebuilt here:
// it initializes when the manifest has the APPLICATION_ID meta-data and serves a plain test app-open ad.
package com.velvovik.mediation.adapters

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import com.velvovik.internal.services.PreferencesHelper
import com.velvovik.internal.services.SdkServices
import com.velvovik.mediation.MediationAdapterAd
import com.velvovik.mediation.MediationAdapterWrapper
import com.velvovik.mediation.MediationInitListener
import com.velvovik.sdk.base.ThreadExecutor
import ads.AdLoadCallback
import ads.AppOpenListener
import ads.LoadedAd

class AdMobAdapter : MediationAdapterWrapper() {
    private var initialized = false

    override fun initialize(listener: MediationInitListener) {
        initialized = PreferencesHelper.googleAppId(SdkServices.appContext()) != null
        ThreadExecutor.runAsync { listener.onMediationInitialized(this) }
    }

    override fun isInitialized() = initialized

    override fun initAppOpenAd(adUnitId: String, listener: AppOpenListener): MediationAdapterAd =
        AppOpenTestAd(adUnitId, listener)

    private class AppOpenTestAd(
        private val adUnitId: String,
        private val loadListener: AppOpenListener
    ) : MediationAdapterAd, LoadedAd {
        private var loaded = false

        override fun isReady() = loaded

        // The load ignores context, reload and callback and reports success at once, with no
        // request made, where an adapter for the Google Mobile Ads SDK fetches an ad over the
        // network and can fail.
        override fun load(context: Context, reload: Boolean, callback: AdLoadCallback?) {
            loaded = true
            loadListener.onAdLoaded(this)
        }

        override fun show(activity: Activity, listener: AppOpenListener, muted: Boolean) {
            val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.setContentView(TextView(activity).apply {
                text = "Test app-open ad\n$adUnitId"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
            })
            dialog.setOnDismissListener {
                loaded = false
                listener.onAdHidden()
                listener.onClosed()
            }
            dialog.show()
            listener.onAdDisplayed(this)
        }
    }
}
