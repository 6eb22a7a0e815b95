/*
 * Checks ParallelRoaringFilter against a plain sequential filter of the same bitmap, and checks
 * its stop and failure paths, with one four-thread pool shared by the tests.
 */
package org.roaringbitmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ForkJoinPool;

import org.junit.jupiter.api.Test;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

class ParallelRoaringFilterTest {

    private static final ForkJoinPool POOL = new ForkJoinPool(4);

    /** Keeps multiples of three; throws on failOn; asks to stop when stop is set. */
    record Keep(int failOn, boolean stop) implements ParallelRoaringFilter.ClonableIntPredicate<Keep> {
        @Override
        public boolean test(int value) {
            // A failOn of -1 never matches because the input holds no negative values, which turns
            // the failure off.
            if (value == failOn) {
                throw new IllegalStateException("bad value " + value);
            }
            return value % 3 == 0;
        }

        @Override
        public Keep clone() {
            // The copy keeps both settings, so it fails and stops exactly like the original.
            return new Keep(failOn, stop);
        }
    }

    private static MutableRoaringBitmap input() {
        // A dense container, split into 256-value ranges, and a few sparse ones.
        MutableRoaringBitmap input = MutableRoaringBitmap.bitmapOfRange(0, 40000);
        // 70001 to 70003 have key 1, 1 << 20 has key 16 and (3 << 16) + 9 has key 3, so these
        // values land outside the dense key-0 range.
        input.add(70001, 70002, 70003, 1 << 20, (3 << 16) + 9);
        return input;
    }

    private static int[] filter(Keep keep) {
        // A fresh input is built per call, so no test sees a bitmap changed by another.
        return new ParallelRoaringFilter(keep, 256, 1000).filter(input(), POOL).toArray();
    }

    @Test
    void keepsExactlyTheAcceptedValues() {
        // The expected values come from a sequential stream over the same input, so both content
        // and order must match.
        int[] expected = input().stream().filter(v -> v % 3 == 0).toArray();
        assertArrayEquals(expected, filter(new Keep(-1, false)));
    }

    @Test
    void stopsWhenAsked() {
        // The record's stop() accessor answers true here, and the filter must then return no
        // values at all.
        assertEquals(0, filter(new Keep(-1, true)).length);
    }

    @Test
    void predicateFailureReachesCaller() {
        // 30000 lies inside the dense range, so the predicate throws during the filter and the
        // exception must reach the caller with its own type.
        IllegalStateException ex = assertThrows(IllegalStateException.class, () -> filter(new Keep(30000, false)));
        // The message ends with the failing value, which shows that the exception is the
        // predicate's own.
        assertTrue(ex.getMessage().endsWith("30000"));
    }
}
