// Stand-in for Google's User Messaging Platform (UMP) library, which no registry here serves:
// it answers from its input (network, manifest meta-data, debug settings) and shows a plain form.
package com.google.android.ump

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Hands out one ConsentInformation per application context and builds consent forms locally on the
 * main thread, unlike the real library, which downloads them from Google's servers.
 */
object UserMessagingPlatform {
    private var information: ConsentInformation? = null

    /**
     * One instance per app.
     */
    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation {
        val app = context.applicationContext
        return information?.takeIf { it.context === app }
            ?: ConsentInformation(app).also { information = it }
    }

    @JvmStatic
    fun loadConsentForm(
        context: Context,
        success: OnConsentFormLoadSuccessListener,
        failure: OnConsentFormLoadFailureListener
    ) {
        val information = getConsentInformation(context)
        Handler(Looper.getMainLooper()).post {
            if (information.isConsentFormAvailable) success.onConsentFormLoadSuccess(ConsentForm(information))
            else failure.onConsentFormLoadFailure(FormError(1, "No available form can be built."))
        }
    }

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(form: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(error: FormError)
    }
}
