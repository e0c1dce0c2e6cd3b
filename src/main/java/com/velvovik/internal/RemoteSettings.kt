/*
 * Reads one manager's settings from a JSON object and falls back to a default for each missing
 * key: platform type 2, intervals -1, no ad unit id and no block lists.
 */
package com.velvovik.internal

import org.json.JSONObject

/**
 * Settings of one ad manager. An interval of -1 leaves the local value.
 */
class RemoteSettings(json: JSONObject) {
    // 0 - consent disabled, 1 - simple GDPR platform, 2 - Google User Messaging platform
    val platformType = json.optInt("platformType", 2)
    val bannerRefreshInterval = json.optInt("bannerRefreshInterval", -1)
    val interstitialInterval = json.optInt("interstitialInterval", -1)
    val trialAdFreeInterval = json.optInt("trialAdFreeInterval", -1)
    val adUnitId: String? = json.optString("adUnitId", null)
    /**
     * The bcat, badv and bapp lists become DeviceInfo's blocked categories, advertisers and apps
     * once AdManagerImpl applies these settings.
     */
    val bcat = strings(json, "bcat")
    val badv = strings(json, "badv")
    val bapp = strings(json, "bapp")

    /**
     * A key that is absent or not an array gives null, and an empty array gives an empty Array.
     */
    private fun strings(json: JSONObject, key: String): Array<String>? =
        json.optJSONArray(key)?.let { array -> Array(array.length()) { array.getString(it) } }
}
