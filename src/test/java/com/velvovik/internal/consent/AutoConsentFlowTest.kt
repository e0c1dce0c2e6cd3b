/*
 * Each class builds an AdManagerImpl with a ConsentBuilder and checks the dismiss statuses its
 * automatic flow appends to the shared statuses list from ConsentFlowTest.kt. The cases are a
 * forced-testing form that gets answered, autoPresent without test settings, manager settings with
 * platform type 0, and a disabled flow.
 */
package com.velvovik.internal.consent

import com.velvovik.internal.drain
import com.velvovik.internal.impl.AdManagerImpl
import com.velvovik.internal.impl.ConsentBuilder
import com.velvovik.internal.services.PreferencesHelper
import com.velvovik.internal.services.SdkServices
import com.velvovik.internal.setAppId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The automatic flow runs once per process: each case is a class of its own, run in its own JVM.

@RunWith(RobolectricTestRunner::class)
class AutoConsentFlowTest {

    @Test
    fun managerSettingsPresentTheFlowByItself() {
        val context = RuntimeEnvironment.getApplication()
        setAppId(context, true)
        // forceTesting makes the UMP stub require a form. The manager is expected to be presenting
        // right after construction, before any queued work runs.
        AdManagerImpl(context, "demo", ConsentBuilder(flow(activity()) { forceTesting = true }))
        assertTrue(SdkServices.consentManager().isPresented())
        drain()
        answerUmpForm()
        assertEquals(listOf(3), statuses)
    }
}

@RunWith(RobolectricTestRunner::class)
class AutoConsentFlowOutsideTestModeTest {

    @Test
    fun autoPresentOutsideTestModeAsksForRealConsent() {
        val context = RuntimeEnvironment.getApplication()
        setAppId(context, true)
        // There is no forceTesting and no EEA geography, so the UMP stub reports consent as not
        // required, and status 4 follows even with autoPresent on.
        SdkServices.autoPresent = true
        AdManagerImpl(context, "demo", ConsentBuilder(flow(activity())))
        drain()
        assertEquals(listOf(4), statuses)
    }
}

@RunWith(RobolectricTestRunner::class)
class AutoConsentFlowOffTest {

    @Test
    fun platformTypeZeroReportsNotRequiredOrUnavailable() {
        val context = RuntimeEnvironment.getApplication()
        // These settings are saved before the manager is built, so it reads platform type 0. The
        // first flow reports 4, and a second flow started after forcing isConsentRequired reports
        // 5.
        PreferencesHelper.getPreferences(context).edit().putString("settings_off", """{"platformType": 0}""").commit()
        AdManagerImpl(context, "off", ConsentBuilder(flow()))
        drain()
        SdkServices.settings().isConsentRequired = true
        SdkServices.consentManager().startFlow(flow(), autoPresent = false, resetRetries = true)
        drain()
        assertEquals(listOf(4, 5), statuses)
    }
}

@RunWith(RobolectricTestRunner::class)
class AutoConsentFlowDisabledTest {

    @Test
    fun aDisabledFlowIsNotPresented() {
        // A disabled flow is neither presented nor reports any status.
        AdManagerImpl(RuntimeEnvironment.getApplication(), "demo", ConsentBuilder(flow { isEnabled = false }))
        assertFalse(SdkServices.consentManager().isPresented())
        drain()
        assertTrue(statuses.isEmpty())
    }
}
