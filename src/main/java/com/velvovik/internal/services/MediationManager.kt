/*
 * Caches one adapter per network name, each created by reflection from a class named after the
 * network. A new adapter takes the current mute state, and setMuted updates every cached adapter.
 * Both methods are synchronized, so creating and muting adapters cannot interleave.
 */
package com.velvovik.internal.services

import com.velvovik.mediation.MediationAdapterWrapper

class MediationManager {
    private val adapters = HashMap<String, MediationAdapterWrapper>()
    private var muted = false

    /**
     * The adapter class of the network, made once; null when it is not integrated.
     */
    @Synchronized
    fun findAdapter(name: String): MediationAdapterWrapper? = adapters[name] ?: try {
        (Class.forName("com.velvovik.mediation.adapters.${name}Adapter")
            .getDeclaredConstructor().newInstance() as MediationAdapterWrapper).also {
            // An adapter made after setMuted(true) also starts muted.
            it.isMuted = muted
            adapters[name] = it
        }
    } catch (e: ClassNotFoundException) {
        // Only a missing class gives null, and that null is not cached, so each later call looks
        // again. Other reflection or cast failures propagate to the caller.
        null
    }

    @Synchronized
    fun setMuted(muted: Boolean) {
        this.muted = muted
        // Adapters created later pick up the new value in findAdapter.
        for (adapter in adapters.values) adapter.isMuted = muted
    }
}
