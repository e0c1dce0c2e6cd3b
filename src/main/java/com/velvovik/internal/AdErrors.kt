/*
 * Turns error codes into messages, with unknown codes read as "Error " and the number. It also
 * builds a manager's settings key; for example, id "My-App.1" gives "settings_my_app_1".
 */
package com.velvovik.internal

import com.velvovik.internal.impl.ManagerRef

object AdErrors {
    fun describe(code: Int): String = when (code) {
        0 -> "Internal error"
        6 -> "Configuration error"
        1001 -> "Ad not ready"
        2002 -> "Another ad is showing"
        else -> "Error $code"
    }

    /**
     * A valid raw resource name: "settings_" and the lower-cased id with other chars as '_'.
     */
    fun adUnitKey(ref: ManagerRef): String =
        "settings_" + ref.managerId.lowercase().replace(Regex("[^a-z0-9_]"), "_")
}
