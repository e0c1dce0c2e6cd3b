/*
 * Holds the consent codes loaded from preferences and turns them into per-network answers: consent
 * as a boolean, COPPA status and a US Privacy string. isGdpr is read live from the ad settings
 * rather than stored here.
 */
package com.velvovik.internal.services

/**
 * Consent values, -1 until set or loaded.
 */
class PrivacyPrefs {
    var gdprConsent = -1
    var ccpaUserOptOut = -1
    var taggedAudience = 0

    val isGdpr: Boolean
        get() = SdkServices.settings().isConsentRequired

    fun load(context: android.content.Context) {
        val prefs = PreferencesHelper.getPreferences(context)
        // A key that was never saved keeps -1.
        gdprConsent = prefs.getInt("privacy_gdpr", -1)
        ccpaUserOptOut = prefs.getInt("privacy_ccpa", -1)
    }

    fun saveValue(value: Int, key: String) {
        // Nothing is saved before any context is known, that is, before SdkServices.setup.
        val context = SdkServices.contextHolder().currentContext() ?: return
        PreferencesHelper.getPreferences(context).edit().putInt(key, value).apply()
    }

    fun gdprValue() = if (isGdpr) 1 else 0

    /**
     * 1 gives true and 2 gives false; -1 or any other value gives null, meaning no answer.
     */
    fun consent(net: String): Boolean? = when (gdprConsent) {
        1 -> true
        2 -> false
        else -> null
    }

    /**
     * The default audience 0 gives null.
     */
    fun coppa(net: String): Boolean? = when (taggedAudience) {
        1 -> true
        2 -> false
        else -> null
    }

    /**
     * The third character marks the opt-out, so 1 gives "1YY-", 2 gives "1YN-" and -1 gives null.
     */
    fun usPrivacy(net: String): String? = when (ccpaUserOptOut) {
        1 -> "1YY-"
        2 -> "1YN-"
        else -> null
    }

    /**
     * GDPR takes precedence; "ccpa" needs a positive opt-out value; otherwise the result is empty.
     */
    fun regulation() = when {
        isGdpr -> "gdpr"
        ccpaUserOptOut > 0 -> "ccpa"
        else -> ""
    }
}
