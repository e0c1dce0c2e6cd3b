/*
 * Unit tests for two helpers in the weakref package: getOrFail on a map and the weakReference
 * property delegate.
 */
package weakref

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class WeakReferenceTest {

    @Test
    fun getOrFailGivesTheValueOrThrowsWithTheMessage() {
        val map = mapOf("a" to 1)
        assertEquals(1, map.getOrFail("a"))
        val error = runCatching { map.getOrFail("b", "no b") }.exceptionOrNull()
        assertEquals(NoSuchElementException::class.java, error?.javaClass)
        assertEquals("no b", error?.message)
    }

    @Test
    fun weakReferencePropertyReadsTheValueBackAndNullAfterNull() {
        val value = Any()
        // The local value keeps a strong reference, so the referent cannot be collected before the
        // assertSame.
        var property: Any? by weakReference(value)
        assertSame(value, property)
        property = null
        assertNull(property)
    }
}
