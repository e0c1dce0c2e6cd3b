/*
 * Robolectric tests of the consent manager's flow against the UMP stub. They cover the Google
 * form, the fallback dialog when the app ID is missing, retries without a network, and starting a
 * flow before setup or without an activity. The top-level helpers are shared with
 * AutoConsentFlowTest.kt. flow builds a FlowConfig whose dismiss listener appends to statuses, and
 * answerUmpForm clicks the form's positive button and then drains. setUp clears statuses and
 * builds a "demo" manager with a disabled flow, so each test starts its flows itself.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import com.velvovik.internal.drain
import com.velvovik.internal.impl.AdManagerImpl
import com.velvovik.internal.impl.ConsentBuilder
import com.velvovik.internal.services.PreferencesHelper
import com.velvovik.internal.services.SdkServices
import com.velvovik.internal.setAppId
import com.velvovik.sdk.android.R
import consentflow.FlowConfig
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Holds every status a flow's dismiss listener reports, in order. It is shared by all tests in
 * this package and cleared only in ConsentFlowTest.setUp.
 */
val statuses = ArrayList<Int>()

/**
 * configure runs after activity and listener are set, so it can override either.
 */
fun flow(activity: Activity? = null, configure: FlowConfig.() -> Unit = {}) = FlowConfig().apply {
    this.activity = activity
    dismissListener = FlowConfig.DismissListener { statuses.add(it) }
    configure()
}

/**
 * Returns an activity already driven through its setup lifecycle, ready to host dialogs.
 */
fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/**
 * Answers the consent form that the Google UMP stand-in shows.
 */
fun answerUmpForm() {
    // The cast fails if the latest dialog is not the UMP stub's AlertDialog, for example when the
    // fallback dialog is showing.
    val form = ShadowDialog.getLatestDialog() as AlertDialog
    assertTrue(form.isShowing)
    form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    drain()
}

@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = SdkServices.consentManager()

    @Before
    fun setUp() {
        statuses.clear()
        // The demo settings select the Google platform; the disabled flow keeps it from presenting itself
        AdManagerImpl(context, "demo", ConsentBuilder(FlowConfig().apply { isEnabled = false }))
    }

    @Test
    fun googleFormIsAnsweredOrNotRequiredAndASecondFlowIsRefused() {
        setAppId(context, true)
        // The first flow requires a form because of forceTesting. The second flow, started while
        // the first is still open, is refused at once with 13, before the form is answered.
        manager.startFlow(flow(activity()) { forceTesting = true }, autoPresent = true, resetRetries = true)
        manager.startFlow(flow(), autoPresent = true, resetRetries = true)
        drain()
        assertEquals(listOf(13), statuses)
        answerUmpForm()
        assertEquals(listOf(13, 3), statuses)
        assertFalse(manager.isPresented())

        // Debug geography 2 makes the UMP stub report consent as not required, which gives 4
        // without a form.
        manager.startFlow(flow(activity()) { debugGeography = 2 }, autoPresent = false, resetRetries = true)
        drain()
        assertEquals(listOf(13, 3, 4), statuses)
    }

    @Test
    fun misconfiguredGoogleFallsBackToTheSimpleDialog() {
        // Without APPLICATION_ID, the UMP stub fails as misconfigured, and the manager is expected
        // to show FallbackConsentDialog. Accept saves privacy_gdpr 1, and decline saves 2.
        setAppId(context, false)
        val prefs = PreferencesHelper.getPreferences(context)
        for ((button, consent) in listOf(R.id.consent_accept to 1, R.id.consent_decline to 2)) {
            manager.startFlow(flow(activity()), autoPresent = consent == 2, resetRetries = true)
            drain()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog is FallbackConsentDialog && dialog.isShowing)
            dialog.findViewById<android.view.View>(button)!!.performClick()
            drain()
            assertEquals(consent, prefs.getInt("privacy_gdpr", -1))
        }
        // Once an answer is saved, a further flow shows no dialog but still reports 3, which makes
        // three 3s in statuses.
        ShadowDialog.reset()
        manager.startFlow(flow(activity()), autoPresent = false, resetRetries = true)
        drain()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(listOf(3, 3, 3), statuses)
    }

    @Test
    fun noInternetIsRetriedThreeTimesASecondApart() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network every UMP request fails. Retries are expected one second apart,
        // so nothing is reported after 2.5 s and status 11 arrives by 3.5 s.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        manager.startFlow(flow(activity()), autoPresent = false, resetRetries = true)
        drain()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertTrue(statuses.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        drain()
        assertEquals(listOf(11), statuses)
    }
}

@RunWith(RobolectricTestRunner::class)
class ConsentWithoutContextTest {

    @Test
    fun failsBeforeSetupAndWaitsForAnActivityAfter() {
        val manager = SdkServices.consentManager()
        // Before SdkServices.setup the manager has no context, and the flow ends with 12.
        manager.startFlow(flow(), autoPresent = false, resetRetries = true)
        drain()
        assertEquals(listOf(12), statuses)

        val context = RuntimeEnvironment.getApplication()
        SdkServices.setup(context)
        setAppId(context, true)
        // No activity is given, so the flow counts as presented but shows nothing. Once an
        // activity is created the form appears, and answering it gives 3.
        manager.startFlow(flow { forceTesting = true }, autoPresent = false, resetRetries = true)
        drain()
        assertTrue(manager.isPresented())
        assertNull(ShadowDialog.getLatestDialog())
        activity()
        drain()
        answerUmpForm()
        assertEquals(listOf(12, 3), statuses)
    }
}
