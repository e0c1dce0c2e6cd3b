/*
 * Told which adapter has finished initializing.
 */
package com.velvovik.mediation

interface MediationInitListener {
    fun onMediationInitialized(wrapper: MediationAdapterWrapper)
}
