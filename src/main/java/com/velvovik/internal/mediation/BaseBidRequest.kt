/*
 * Records the unit bound last; only bindUnit can change it.
 */
package com.velvovik.internal.mediation

abstract class BaseBidRequest {
    var currentUnit: Any? = null
        private set

    fun bindUnit(unit: Any) {
        currentUnit = unit
    }
}
