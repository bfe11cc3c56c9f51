/*
 * Provides a single comparator that sorts Comparable values in ascending order using their own
 * compareTo. reversed() returns the ReverseOrder singleton.
 */
package app.util.order;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class NaturalOrder implements Comparator {
    public static final NaturalOrder INSTANCE = new NaturalOrder();

    public int compareValues(Comparable a, Comparable b) {
        Intrinsics.checkNotNullParameter(a, "a");
        // A null argument for either value throws here before compareTo is reached.
        Intrinsics.checkNotNullParameter(b, "b");
        return a.compareTo(b);
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareValues((Comparable)first, (Comparable)second);
    }

    @Override
    public final Comparator reversed() {
        return (Comparator)ReverseOrder.INSTANCE;
    }

    private NaturalOrder() {
    }
}
