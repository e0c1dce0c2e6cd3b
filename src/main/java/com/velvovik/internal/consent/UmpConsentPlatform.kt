/*
 * Implements the consent platform on Google UMP, and also acts as the listener for every UMP
 * callback. requestInfoUpdate sends a consent info request, adding debug settings when needed.
 * Success marks the platform loaded, and present then decides from the consent status and form
 * availability whether to report a status or load and show the form. Dismissals and errors become
 * manager status codes; some error messages switch to the simple GDPR platform instead.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.SdkServices
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import testing.TestDevices

class UmpConsentPlatform(
    context: Context
) : ConsentPlatform(),
    UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    ConsentForm.OnConsentFormDismissedListener {

    /**
     * Obtained once from the constructor's context and queried on every present and dismissal.
     */
    private val consentInformation =
        UserMessagingPlatform.getConsentInformation(context)
    /**
     * Holds a loaded form until an activity is available; cleared just before showing so the form
     * is shown only once.
     */
    private var consentForm: ConsentForm? = null

    /**
     * Blocks a second request while one is in flight, for example when a retry or attachActivity
     * calls run() again.
     */
    private var updating = false

    override fun onConsentFormLoadFailure(error: FormError) {
        handleFormError(error)
    }

    /**
     * If no activity is usable, getActivity has already reported 12 and the form stays cached for
     * a later present.
     */
    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        consentForm = form
        getActivity()?.also {
            consentForm = null
            if (SdkServices.isLogEnabled()) {
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Show Google UMP form")
            }
            form.show(it, this)
        }
    }

    override fun requestInfoUpdate() {
        if (updating) return
        val activity = getActivity() ?: return
        val requestParams = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(SdkServices.settings().underAgeOfConsent == 1)

        val testDevices = TestDevices.ids()
        // Debug settings are added when testing is forced or test device ids exist, carrying the
        // debug geography and each hashed id.
        if (isForceTesting() || testDevices.isNotEmpty()) {
            val settings = ConsentDebugSettings.Builder(activity)
                .setDebugGeography(getDebugGeography())
                .setForceTesting(isForceTesting())
            for (id in testDevices) {
                settings.addTestDeviceHashedId(id)
            }
            requestParams.setConsentDebugSettings(settings.build())
        }

        updating = true
        consentInformation.requestConsentInfoUpdate(
            activity, requestParams.build(), this, this
        )
    }

    override fun onConsentInfoUpdateSuccess() {
        updating = false
        onLoaded()
    }

    override fun onConsentInfoUpdateFailure(error: FormError) {
        updating = false
        handleFormError(error)
    }

    /**
     * Checks run in order: NOT_REQUIRED reports 4, an unavailable form reports 5, and OBTAINED
     * without auto-present reports 3. Otherwise the cached form is shown, or a new one is loaded.
     * For example, an OBTAINED status with auto-present on shows the form again.
     */
    override fun present() {
        val statusCode = consentInformation.consentStatus
        if (statusCode == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            reportError(4)
            return
        }
        if (!consentInformation.isConsentFormAvailable) {
            reportError(5)
        } else if (!isAutoPresent() && statusCode == ConsentInformation.ConsentStatus.OBTAINED) {
            reportError(3)
        } else consentForm?.also {
            getActivity()?.also { activity ->
                consentForm = null
                if (SdkServices.isLogEnabled()) {
                    Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Show Google UMP form")
                }
                it.show(activity, this)
            }
        } ?: UserMessagingPlatform.loadConsentForm(SdkServices.appState().context, this, this)
    }

    /**
     * Once consent is OBTAINED, a dismissal reports 3 even with an error, which is only logged,
     * and auto-present is turned off. Without OBTAINED, a clean dismissal reports 4 and an error
     * goes through handleFormError.
     */
    override fun onConsentFormDismissed(error: FormError?) {
        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            if (error != null) {
                Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Dismissed with error: ${error.message}")
            }
            disableAutoPresent()
            reportError(3)
        } else {
            if (error == null) {
                reportError(4)
            } else {
                handleFormError(error)
            }
        }
    }

    /**
     * Maps UMP error codes: 2 and 4 become 11, which the manager retries, and other codes become
     * 10, except that a destroyed activity gives 12. Two message prefixes hand the flow to the
     * simple platform and return without reporting.
     */
    private fun handleFormError(error: FormError) {
        Log.println(Log.ERROR, "CAS.AI", "Consent Flow: " + error.message)
        val errorCode = when (error.errorCode) {
            1 -> {
                if (error.message.startsWith("Invalid response from server")) {
                    // Fall back to the simple GDPR platform
                    SdkServices.consentManager().fallbackToSimplePlatform(this)
                    return
                } else 10
            }
            2 -> 11
            3 -> {
                if (error.message == "Activity is destroyed.") {
                    12
                } else if (error.message.startsWith("Publisher misconfiguration: ")) {
                    // Fall back to the simple GDPR platform
                    SdkServices.consentManager().fallbackToSimplePlatform(this)
                    return
                } else 10
            }
            4 -> 11
            else -> 10
        }
        reportError(errorCode)
    }
}
