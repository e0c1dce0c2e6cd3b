// Stand-in for Google's User Messaging Platform (UMP) library, which no registry here serves:
// it answers from its input (network, manifest meta-data, debug settings) and shows a plain form.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper

class ConsentInformation internal constructor(internal val context: Context) {
    var consentStatus = ConsentStatus.UNKNOWN
        private set

    var isConsentFormAvailable = false
        private set

    /**
     * Consent is required, with a form, for the EEA debug geography or when testing is forced.
     */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener,
        failure: OnConsentInfoUpdateFailureListener
    ) {
        val handler = Handler(Looper.getMainLooper())
        val network = (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo
        val appId = activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("com.google.android.gms.ads.APPLICATION_ID")
        if (network?.isConnected != true) {
            handler.post { failure.onConsentInfoUpdateFailure(FormError(2, "No internet connection.")) }
            return
        }
        if (appId == null) {
            handler.post {
                failure.onConsentInfoUpdateFailure(
                    FormError(3, "Publisher misconfiguration: no APPLICATION_ID meta-data in the manifest.")
                )
            }
            return
        }
        val debug = params.debugSettings
        // The result comes only from the debug settings, with no server request and no test device
        // check. Google's UMP asks its server and applies debug geography only on listed test
        // devices.
        val required = debug != null && (debug.debugGeography == 1 || debug.forceTesting)
        isConsentFormAvailable = required
        consentStatus = when {
            !required -> ConsentStatus.NOT_REQUIRED
            consentStatus == ConsentStatus.OBTAINED -> ConsentStatus.OBTAINED
            else -> ConsentStatus.REQUIRED
        }
        handler.post { success.onConsentInfoUpdateSuccess() }
    }

    internal fun obtain() {
        consentStatus = ConsentStatus.OBTAINED
    }

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }
}
