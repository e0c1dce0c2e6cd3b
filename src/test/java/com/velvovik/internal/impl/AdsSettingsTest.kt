/*
 * Robolectric tests of the shared settings object from SdkServices.settings(). They cover range
 * checks on privacy values, passing mute to adapters, intervals that manager settings override and
 * lock, the saved loading mode, test devices, debug mode, the interstitial timer and age
 * restriction. The object outlives each test, so some tests restore values or compare against the
 * current state. Manager settings are saved under settings_<id> before an AdManagerImpl with that
 * id is built.
 */
package com.velvovik.internal.impl

import android.content.Context
import com.velvovik.internal.RemoteSettings
import com.velvovik.internal.content.InterstitialTimer
import com.velvovik.internal.services.PreferencesHelper
import com.velvovik.internal.services.PrivacyPrefs
import com.velvovik.internal.services.SdkServices
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.TestDevices

@RunWith(RobolectricTestRunner::class)
class AdsSettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val settings = SdkServices.settings()

    /**
     * JUnit creates a new instance for each test, so setup runs before every test.
     */
    init {
        SdkServices.setup(context)
    }

    private fun saveSettings(id: String, json: String) =
        PreferencesHelper.getPreferences(context).edit().putString("settings_$id", json).commit()

    @Test
    fun privacyValuesAreCheckedKeptAndSaved() {
        assertEquals(0, settings.gdprConsent)
        // Out-of-range values are ignored, so 5 leaves gdprConsent at 2 and ccpaUserOptOut at 1.
        // The kept values are also what a fresh PrivacyPrefs loads from preferences.
        settings.gdprConsent = 2
        settings.gdprConsent = 5
        settings.ccpaUserOptOut = 1
        settings.ccpaUserOptOut = 5
        val loaded = PrivacyPrefs().apply { load(context) }
        assertEquals(2, loaded.gdprConsent)
        assertEquals(1, loaded.ccpaUserOptOut)
        assertEquals(2, settings.gdprConsent)

        // 3 is rejected and 2 is kept. The final 0 puts the shared value back.
        settings.setTaggedAudience(2)
        settings.setTaggedAudience(3)
        assertEquals(2, settings.getTaggedAudience())
        settings.setTaggedAudience(0)
    }

    @Test
    fun muteReachesFoundAdaptersOnlyOnChange() {
        val adapter = SdkServices.mediationManager().findAdapter("AdMob")!!
        // Changing isMuted pushes the new value to the adapter. Assigning the value it already
        // holds pushes nothing, so the adapter keeps the value set on it directly.
        settings.isMuted = !settings.isMuted
        assertEquals(settings.isMuted, adapter.isMuted)
        adapter.isMuted = !settings.isMuted
        settings.isMuted = settings.isMuted
        assertEquals(!settings.isMuted, adapter.isMuted)
    }

    @Test
    fun managerSettingsOverrideAndLockIntervals() {
        // The defaults are 30, 0 and 0. A negative interstitial interval is ignored, leaving 0.
        assertEquals(listOf(30, 0, 0), listOf(settings.bannerRefreshIntervalSec, settings.interstitialIntervalSec, settings.trialAdFreeIntervalSec))
        settings.setInterstitialInterval(-5)
        settings.setTrialAdFreeInterval(20)
        assertEquals(0, settings.interstitialIntervalSec)

        // The manager settings fix banner at 45 and interstitial at 90, so the later setters with
        // 10 change neither. Trial ad-free has no manager value and takes 10.
        saveSettings("intervals", """{"platformType": 0, "bannerRefreshInterval": 45, "interstitialInterval": 90}""")
        AdManagerImpl(context, "intervals")
        settings.setBannerRefreshInterval(10)
        settings.setInterstitialInterval(10)
        settings.setTrialAdFreeInterval(10)
        assertEquals(listOf(45, 90, 10), listOf(settings.bannerRefreshIntervalSec, settings.interstitialIntervalSec, settings.trialAdFreeIntervalSec))
    }

    @Test
    fun loadingModeIsSavedAndRestoredWhenSettingsApply() {
        // -1 leaves the flags at 2. Mode 5 is saved to pref_load_mode when remote settings apply,
        // and applying again after -1 restores 5 from preferences.
        settings.setLoadingMode(-1)
        assertEquals(2, settings.loadingModeFlags)
        settings.setLoadingMode(5)
        settings.applyRemoteSettings(RemoteSettings(JSONObject()))
        assertEquals(5, PreferencesHelper.getPreferences(context).getInt("pref_load_mode", -1))
        settings.setLoadingMode(-1)
        settings.applyRemoteSettings(RemoteSettings(JSONObject()))
        assertEquals(5, settings.loadingModeFlags)
    }

    @Test
    fun testDevicesDebugTimerAndAgeRestriction() {
        val before = TestDevices.ids()
        // IDs set after setup do not change the registered test devices.
        settings.setTestDeviceIds(setOf("late-device"))
        assertEquals(before, TestDevices.ids())

        settings.setDebugMode(true)
        assertTrue(SdkServices.isDebugMode())
        settings.setDebugMode(false)
        assertFalse(SdkServices.isDebugMode())

        // restartInterstitialTimer is expected to stamp a positive last-shown time after the time
        // is cleared to 0.
        InterstitialTimer.lastShownTime().set(0)
        settings.restartInterstitialTimer()
        assertTrue(InterstitialTimer.lastShownTime().get() > 0)

        assertTrue(settings.isAgeRestricted)
        settings.isAgeRestricted = false
        assertFalse(settings.isAgeRestricted)
    }
}
