/*
 * Banner callbacks for a finished load and for a failed one with its error.
 */
package com.velvovik.internal.impl

import ads.AdError

interface AdViewListener {
    fun onAdViewLoaded(view: BannerView)

    fun onAdFailedToLoad(view: BannerView, error: AdError)
}
