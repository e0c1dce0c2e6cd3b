/*
 * Robolectric tests of AppOpenAd. They cover loading through the adapter for the "demo" manager,
 * showing the ad as a dialog, the events its listener receives, load failures and show refusals.
 * Listener events go to a string list in call order, while loaded ads and load failures go to
 * lists of their own. loadedDemoAd sets the APPLICATION_ID meta-data, loads the ad and drains, so
 * the ad is ready when it returns.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.content.Context
import com.velvovik.internal.AdErrors
import com.velvovik.internal.content.AdWrapper
import com.velvovik.internal.content.InterstitialTimer
import com.velvovik.internal.drain
import com.velvovik.internal.services.PreferencesHelper
import com.velvovik.internal.setAppId
import ads.AdError
import ads.AdLoadCallback
import ads.AppOpenListener
import ads.LoadedAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppOpenAdTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val events = ArrayList<String>()
    private val loaded = ArrayList<LoadedAd>()
    private val failures = ArrayList<AdError>()

    private val listener = object : AppOpenListener {
        override fun onAdLoaded(ad: LoadedAd) { loaded.add(ad) }
        override fun onAdError(message: String) { events.add("error $message") }
        override fun onAdDisplayed(ad: LoadedAd) { events.add("displayed") }
        override fun onAdHidden() { events.add("hidden") }
        override fun onClosed() { events.add("closed") }
    }

    private val callback = object : AdLoadCallback {
        override fun onLoadFailed(error: AdError) { failures.add(error) }
    }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun loadedDemoAd(): AppOpenAd {
        setAppId(context, true)
        val ad = AppOpenAd(AdManagerImpl(context, "demo"))
        ad.setListener(listener)
        ad.load(context, callback)
        drain()
        return ad
    }

    @Test
    fun loadsShowsAndClosesThroughTheAdapter() {
        val ad = loadedDemoAd()
        // One load delivers exactly one ad, wrapped in AdWrapper.
        assertTrue(loaded.single() is AdWrapper)
        assertTrue(ad.isAdReady)

        // Clears earlier dialogs so that the latest one is the ad's.
        ShadowDialog.reset()
        ad.show(activity())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // "displayed" arrives during show, before any draining. "hidden" and "closed" come only
        // after the dialog is dismissed and the queued work runs.
        assertEquals(listOf("displayed"), events)
        dialog.dismiss()
        drain()
        assertEquals(listOf("displayed", "hidden", "closed"), events)
        assertFalse(ad.isAdReady)

        ad.load(context, callback)
        drain()
        assertEquals(2, loaded.size)
        // The reload wraps the same underlying ad object as the first load.
        assertSame((loaded[0] as AdWrapper).ad, (loaded[1] as AdWrapper).ad)
        assertTrue(ad.isAdReady)
        assertTrue(failures.isEmpty())
    }

    @Test
    fun loadFailsForABadAdUnitIdOrAnUninitializedAdapter() {
        setAppId(context, true)
        // An adUnitId without a slash is expected to fail with code 6.
        PreferencesHelper.getPreferences(context).edit()
            .putString("settings_some_id", """{"platformType": 0, "adUnitId": "no-slash"}""").commit()
        AppOpenAd("some id").load(context, callback)
        drain()
        assertEquals(6, failures.single().code)

        // Without the meta-data the adapter is not initialized, and the demo load fails with code
        // 0.
        setAppId(context, false)
        AppOpenAd("demo").load(context, callback)
        drain()
        assertEquals(listOf(6, 0), failures.map { it.code })
    }

    @Test
    fun showRefusesWithoutALoadedAdOrWhileAnotherAdIsOnScreen() {
        ShadowDialog.reset()
        val notLoaded = AppOpenAd("demo")
        notLoaded.setListener(listener)
        // Showing before any load reports an error and opens no dialog.
        notLoaded.show(activity())

        val ad = loadedDemoAd()
        ShadowDialog.reset()
        // A non-null fullscreenAd counts as an ad already on screen. It is cleared in finally so
        // later tests start without one.
        InterstitialTimer.fullscreenAd = object : LoadedAd {}
        try {
            ad.show(activity())
        } finally {
            InterstitialTimer.fullscreenAd = null
        }
        // Both refusals report the message that AdErrors gives for code 0.
        val error = "error " + AdErrors.describe(0)
        assertEquals(listOf(error, error), events)
        assertNull(ShadowDialog.getLatestDialog())
    }
}
