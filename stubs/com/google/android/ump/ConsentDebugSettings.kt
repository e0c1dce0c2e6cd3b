// Stand-in for Google's User Messaging Platform (UMP) library, which no registry here serves:
// it answers from its input (network, manifest meta-data, debug settings) and shows a plain form.
package com.google.android.ump

import android.content.Context

class ConsentDebugSettings private constructor(
    // 0 disabled, 1 EEA, 2 not EEA
    val debugGeography: Int,
    val forceTesting: Boolean,
    val testDeviceHashedIds: List<String>
) {
    class Builder(context: Context) {
        private var debugGeography = 0
        private var forceTesting = false
        private val testDeviceHashedIds = ArrayList<String>()

        fun setDebugGeography(geography: Int) = apply { debugGeography = geography }

        fun setForceTesting(force: Boolean) = apply { forceTesting = force }

        /**
         * Stored IDs are never checked here; Google's UMP applies debug settings only on listed
         * test devices.
         */
        fun addTestDeviceHashedId(id: String) = apply { testDeviceHashedIds.add(id) }

        fun build() = ConsentDebugSettings(debugGeography, forceTesting, testDeviceHashedIds)
    }
}
