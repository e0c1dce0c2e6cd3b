/*
 * Owns the one private SharedPreferences file that ConfigStore, DeviceInfo and PrivacyPrefs share.
 * It also reads the Google Ads application id from manifest meta-data, and warns when the loading
 * flags include bit 64 but that id is missing.
 */
package com.velvovik.internal.services

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log

object PreferencesHelper {
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("com.velvovik.sdk", Context.MODE_PRIVATE)

    /**
     * The Google Ads application id of the app's manifest meta-data, null when missing.
     */
    fun googleAppId(context: Context): String? = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString("com.google.android.gms.ads.APPLICATION_ID")

    /**
     * Flag 64 (Google Ads) needs the APPLICATION_ID meta-data in the app's manifest.
     */
    fun checkManifestFlags(context: Context, flags: Int) {
        // `and` binds tighter than `==` here, so this is a bit test. Flags 65 include 64 and are
        // checked, while flags 1 return at once.
        if (flags and 64 == 0) return
        // It only logs a warning; nothing is stopped when the id is missing.
        if (googleAppId(context) == null)
            Log.println(
                Log.WARN, "CAS.AI",
                "Google Ads: meta-data com.google.android.gms.ads.APPLICATION_ID is missing in AndroidManifest.xml"
            )
    }
}
