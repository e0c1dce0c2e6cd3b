/*
 * A ConsentPlatform whose info update completes at once. present shows the SDK's own dialog, where
 * accept stores 1 and decline stores 2 as gdprConsent.
 */
package com.velvovik.internal.consent

import android.app.Dialog
import android.widget.Button
import com.velvovik.internal.services.SdkServices
import com.velvovik.sdk.android.R

/**
 * Asks for GDPR consent with the SDK's own dialog.
 */
class SimpleGdprPlatform : ConsentPlatform() {

    override fun requestInfoUpdate() = onLoaded()

    override fun present() {
        val consent = SdkServices.settings().gdprConsent
        // A stored answer (1 accepted or 2 declined) skips the dialog and reports code 3, unless
        // auto-present is on.
        if ((consent == 1 || consent == 2) && !isAutoPresent()) {
            reportError(3)
            return
        }
        // With no current activity, nothing is shown and nothing is reported.
        val activity = getActivity() ?: return
        val dialog = ConsentDialogs.createDialog(activity)
        // A button missing from the layout leaves that choice without a handler.
        dialog.findViewById<Button>(R.id.consent_accept)?.setOnClickListener { answer(dialog, 1) }
        dialog.findViewById<Button>(R.id.consent_decline)?.setOnClickListener { answer(dialog, 2) }
        dialog.show()
    }

    /**
     * Stores the answer before dismissing, then reports the same code 3 as the path that skips the
     * dialog.
     */
    private fun answer(dialog: Dialog, consent: Int) {
        SdkServices.settings().gdprConsent = consent
        dialog.dismiss()
        reportError(3)
    }
}
