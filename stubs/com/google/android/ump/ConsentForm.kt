// Stand-in for Google's User Messaging Platform (UMP) library, which no registry here serves:
// it answers from its input (network, manifest meta-data, debug settings) and shows a plain form.
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog

class ConsentForm internal constructor(private val information: ConsentInformation) {

    /**
     * Either answer obtains consent and dismisses the form.
     */
    fun show(activity: Activity, listener: OnConsentFormDismissedListener) {
        val answer = { _: Any, _: Int ->
            information.obtain()
            listener.onConsentFormDismissed(null)
        }
        // Google's UMP shows a loaded web form; this shows a fixed dialog and always passes a null
        // error.
        AlertDialog.Builder(activity)
            .setTitle("Your privacy")
            .setMessage("This app and its partners ask for your consent to use your data for ads.")
            .setPositiveButton("Consent", answer)
            .setNegativeButton("Do not consent", answer)
            .setCancelable(false)
            .show()
    }

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}
