/*
 * Loads one manager's RemoteSettings from either of two sources, the JSON text saved in SDK
 * preferences or a raw resource bundled with the app. Both sources go through parse, so malformed
 * text is logged and treated like absent settings. AdManagerImpl tries the preferences first and
 * the resource second.
 */
package com.velvovik.internal

import android.content.Context
import com.velvovik.internal.services.PreferencesHelper
import org.json.JSONObject

object ConfigStore {
    /**
     * Settings saved as a JSON string under key in the SDK preferences.
     */
    fun loadSettings(context: Context, key: String): RemoteSettings? =
        PreferencesHelper.getPreferences(context).getString(key, null)?.let { parse(it) }

    /**
     * Settings shipped as the app's raw resource named key.
     */
    fun loadDefault(context: Context, key: String): RemoteSettings? {
        // getIdentifier returns 0 when no raw resource has that name, so a missing file yields
        // null instead of throwing.
        val id = context.resources.getIdentifier(key, "raw", context.packageName)
        if (id == 0) return null
        return parse(context.resources.openRawResource(id).bufferedReader().use { it.readText() })
    }

    /**
     * Any exception while building, such as a JSONException for bad text, is logged and becomes
     * null.
     */
    private fun parse(text: String): RemoteSettings? = try {
        RemoteSettings(JSONObject(text))
    } catch (e: Exception) {
        ErrorLogger.log(e, "Parse settings failed: ", "CAS.AI", e)
        null
    }
}
