/*
 * Base of a network adapter: initialization with a callback, its state, and creating app-open ads
 * for a unit id. MediationManager sets isMuted.
 */
package com.velvovik.mediation

import ads.AppOpenListener

abstract class MediationAdapterWrapper {
    var isMuted = false

    abstract fun initialize(listener: MediationInitListener)

    abstract fun isInitialized(): Boolean

    abstract fun initAppOpenAd(adUnitId: String, listener: AppOpenListener): MediationAdapterAd?
}
