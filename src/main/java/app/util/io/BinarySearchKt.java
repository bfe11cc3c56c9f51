/*
 * Binary search over sorted int ranges, used to find which segment of an okio SegmentedByteString
 * holds a given byte position.
 */
package app.util.io;

import kotlin.jvm.internal.Intrinsics;

import okio.SegmentedByteString;

public abstract class BinarySearchKt {
    /**
     * Searches array from fromIndex up to but not including toIndex and returns the index of a
     * match, or -(insertion point) - 1 when the value is absent. For example, searching [3, 7, 9]
     * for 8 ends with low = 2 and returns -3.
     */
    public static final int binarySearch(int[] array, int value, int fromIndex, int toIndex) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        int high = toIndex - 1;
        int low = fromIndex;
        while (low <= high) {
            // The unsigned shift keeps mid correct even when low + high overflows int.
            int mid = (low + high) >>> 1;
            int midVal = array[mid];
            if (midVal < value) {
                low = mid + 1;
            } else if (midVal <= value) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        return -low - 1;
    }

    public static final int segmentIndexOf(SegmentedByteString byteString, int pos) {
        Intrinsics.checkNotNullParameter(byteString, "<this>");
        // Searches for pos + 1 among the first getSegments length entries of the directory, and
        // turns a miss back into its insertion point with ~index. If those entries are running end
        // offsets such as [4, 10], pos 3 hits index 0, while pos 4 misses with -2 and gives
        // segment 1.
        int index = binarySearch(byteString.getDirectory$okio(), pos + 1, 0, byteString.getSegments$okio().length);
        return index < 0 ? ~index : index;
    }
}
