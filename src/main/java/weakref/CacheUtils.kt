/*
 * Provides a map lookup that throws on absent keys and a factory for weakly held properties.
 */
package weakref

import kotlin.properties.ReadWriteProperty

fun <K, V : Any> Map<K, V>.getOrFail(key: K, message: String? = null): V =
    get(key) ?: throw NoSuchElementException(message)

fun <T> weakReference(value: T?): ReadWriteProperty<Any?, T?> =
    WeakReferenceDelegate(value)
