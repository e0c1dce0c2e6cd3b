package com.velvovik.internal.services

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log

object PreferencesHelper {
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("com.velvovik.sdk", Context.MODE_PRIVATE)

    /**
     * Flag 64 (Google Ads) needs the APPLICATION_ID meta-data in the app's manifest.
     */
    fun checkManifestFlags(context: Context, flags: Int) {
        if (flags and 64 == 0) return
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        if (metaData?.getString("com.google.android.gms.ads.APPLICATION_ID") == null)
            Log.println(
                Log.WARN, "CAS.AI",
                "Google Ads: meta-data com.google.android.gms.ads.APPLICATION_ID is missing in AndroidManifest.xml"
            )
    }
}
