/*
 * A network's ad, ready to load and show: check readiness, load with a reload flag and an optional
 * callback, and show with a listener and a mute state.
 */
package com.velvovik.mediation

import android.app.Activity
import android.content.Context
import ads.AdLoadCallback
import ads.AppOpenListener

interface MediationAdapterAd {
    fun isReady(): Boolean

    fun load(context: Context, reload: Boolean, callback: AdLoadCallback?)

    fun show(activity: Activity, listener: AppOpenListener, muted: Boolean)
}
