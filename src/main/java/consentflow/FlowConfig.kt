/*
 * Consent flow options: enabled by default, with an optional dismiss listener, activity and tag;
 * debugGeography defaults to 1 and forceTesting to false.
 */
package consentflow

import android.app.Activity

class FlowConfig {
    var isEnabled = true
    var dismissListener: DismissListener? = null
    var activity: Activity? = null
    var tag: String? = null

    // 1 - EEA
    var debugGeography = 1
    var forceTesting = false

    fun interface DismissListener {
        fun onDismiss(status: Int)
    }
}
