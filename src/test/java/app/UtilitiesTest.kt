/*
 * Checks two utilities. The first is that ComparatorUtils orders by its first selector, breaks
 * ties with the second, and places null before a value. The second is that ItemFactory calls every
 * provider on each get instead of caching.
 */
package app

import app.factory.ItemFactory
import app.util.ComparatorUtils
import com.yandex.div.core.u0_2
import com.yandex.div.core.w0_2
import config.Config
import javax.inject.Provider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import style.Style

class UtilitiesTest {

    @Test
    fun combinedComparatorOrdersByFirstSelectorThenSecond() {
        val byLength: (String) -> Comparable<*> = { it.length }
        val byText: (String) -> Comparable<*> = { it }
        @Suppress("UNCHECKED_CAST")
        val comparator = ComparatorUtils.combinedComparator(byLength, byText) as Comparator<String>
        // The lengths 3, 2, 1 and 2 put "b" first and "abc" last. "ab" and "ba" tie on length 2
        // and are ordered by text.
        assertEquals(listOf("b", "ab", "ba", "abc"), listOf("abc", "ba", "b", "ab").sortedWith(comparator))
        // A negative result means null sorts ahead of "a".
        assertTrue(ComparatorUtils.compareValues(null, "a") < 0)
    }

    @Test
    fun itemFactoryAsksEveryProviderOnEachGet() {
        var calls = 0
        // Wraps a maker in a Provider that increments calls every time it supplies a value.
        fun <T> counting(make: () -> T) = Provider { calls++; make() }
        val factory = ItemFactory.create(counting { Config() }, counting { w0_2() }, counting { u0_2() }, counting { Style() })
        val first = factory.get()
        val second = factory.get()
        // Two gets times four providers gives 8, so no provided value is reused between gets.
        assertEquals(8, calls)
        // Each get returns a distinct object.
        assertNotSame(first, second)
    }
}
