/*
 * Gives an implementer a name that defaults to its runtime class's simple name.
 */
package com.velvovik.internal

interface SettingsStore {
    val name: String
        get() = getLogTag()

    fun getLogTag(): String = javaClass.simpleName
}
