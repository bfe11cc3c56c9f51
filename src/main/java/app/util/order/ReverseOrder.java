/*
 * Provides a single comparator that sorts in descending order by calling b.compareTo(a): 1 against
 * 2 gives a positive result, so 2 sorts first.
 */
package app.util.order;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class ReverseOrder implements Comparator {
    public static final ReverseOrder INSTANCE = new ReverseOrder();

    public int compareValues(Comparable a, Comparable b) {
        Intrinsics.checkNotNullParameter(a, "a");
        // Null arguments throw here, and reversed() returns NaturalOrder.INSTANCE.
        Intrinsics.checkNotNullParameter(b, "b");
        return b.compareTo(a);
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareValues((Comparable)first, (Comparable)second);
    }

    @Override
    public final Comparator reversed() {
        return (Comparator)NaturalOrder.INSTANCE;
    }

    private ReverseOrder() {
    }
}
