// Stand-in for Google's User Messaging Platform (UMP) library, which no registry here serves:
// it answers from its input (network, manifest meta-data, debug settings) and shows a plain form.
package com.google.android.ump

class ConsentRequestParameters private constructor(
    val tagForUnderAgeOfConsent: Boolean,
    val debugSettings: ConsentDebugSettings?
) {
    class Builder {
        private var tagForUnderAgeOfConsent = false
        private var debugSettings: ConsentDebugSettings? = null

        /**
         * Nothing here reads this flag; Google's UMP sends it with the consent request.
         */
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = apply { tagForUnderAgeOfConsent = underAge }

        fun setConsentDebugSettings(settings: ConsentDebugSettings) = apply { debugSettings = settings }

        fun build() = ConsentRequestParameters(tagForUnderAgeOfConsent, debugSettings)
    }
}
