/*
 * Process-wide holder of the fullscreen ad on screen and a shared atomic last-shown time.
 * AdManagerImpl.isShowing reads activeAd.
 */
package com.velvovik.internal.content

import ads.LoadedAd
import java.util.concurrent.atomic.AtomicLong

object InterstitialTimer {
    private val lastShownTime = AtomicLong()

    // The fullscreen ad on screen, null when none
    var fullscreenAd: LoadedAd? = null

    fun lastShownTime() = lastShownTime

    fun activeAd() = fullscreenAd
}
