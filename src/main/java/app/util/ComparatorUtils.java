package app.util;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

import java.util.Comparator;

/**
 * Thin static facade: every method forwards its arguments unchanged to ComparisonsKt and
 * returns its result.
 */
public final class ComparatorUtils extends BaseComparators {
    public static Comparator naturalOrder() {
        return ComparisonsKt.naturalOrder();
    }

    public static Comparator combinedComparator(Function1 ... lambdas) {
        return ComparisonsKt.compareBy(lambdas);
    }

    public static int compareValues(Comparable first, Comparable second) {
        return ComparisonsKt.compareValues(first, second);
    }
}
