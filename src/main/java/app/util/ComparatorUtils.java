package app.util;

import functions.UnaryFunction;

import java.util.Comparator;

/**
 * Thin static facade: every method forwards its arguments unchanged to ComparatorHelper and
 * returns its result.
 */
public final class ComparatorUtils extends BaseComparators {
    public static Comparator naturalOrder() {
        return ComparatorHelper.naturalOrder();
    }

    public static Comparator combinedComparator(UnaryFunction ... lambdas) {
        return ComparatorHelper.combinedComparator(lambdas);
    }

    public static int compareValues(Comparable first, Comparable second) {
        return ComparatorHelper.compareValues(first, second);
    }
}
