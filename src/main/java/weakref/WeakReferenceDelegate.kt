/*
 * Keeps a delegated property's value behind a weak reference, so reads return null once the object
 * is garbage collected.
 */
package weakref

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class WeakReferenceDelegate<T>(value: T?) : ReadWriteProperty<Any?, T?> {
    /**
     * A null value stores no reference object.
     */
    private var ref: WeakReference<T>? = value?.let { WeakReference(value) }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        return ref?.get()
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        this.ref = value?.let { WeakReference(it) }
    }
}
