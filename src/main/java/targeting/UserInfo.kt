/*
 * Immutable targeting data that defaults to unknown: gender 0, age 0 and no location.
 */
package targeting

import android.location.Location

/**
 * Gender 1 is male, 2 female, 0 unknown. Age 0 is unknown.
 */
class UserInfo(
    private val gender: Int = 0,
    private val age: Int = 0,
    private val location: Location? = null
) {
    fun gender() = gender

    fun age() = age

    fun location() = location
}
