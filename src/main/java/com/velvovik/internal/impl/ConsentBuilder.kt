/*
 * Carries an optional consent flow configuration to AdManagerImpl, which merges it.
 */
package com.velvovik.internal.impl

import consentflow.FlowConfig

class ConsentBuilder(private val flow: FlowConfig?) {
    fun getFlow() = flow
}
