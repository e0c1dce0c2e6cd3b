/*
 * Runnable that applies a banner load result: binds any content, then reports loaded or failed
 * when an error is present, and otherwise applies the given or found fallback content.
 */
package com.velvovik.internal.impl

import com.velvovik.internal.content.AdContent
import ads.AdError

internal class BannerResultTask(
    val bannerView: BannerView,
    private val adContent: AdContent? = null,
    private val error: AdError? = null,
    private val success: Boolean = false,
    private val fallbackContent: AdContent? = null
) : Runnable {

    override fun run() {
        adContent?.bindTo(bannerView)
        if (error != null) {
            // With an error present, success still reports a load instead of a failure.
            if (success) bannerView.notifyLoaded()
            else bannerView.adListener?.onAdFailedToLoad(bannerView, error)
        } else {
            (fallbackContent ?: BannerView.findFallbackContent(bannerView))?.let {
                BannerView.setContent(bannerView, it)
            }
        }
    }
}
