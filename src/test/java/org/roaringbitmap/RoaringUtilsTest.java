/*
 * Pins RoaringUtils.sizeOf to a hand count of object and array sizes for a small array-container
 * bitmap and for a run-container bitmap, and checks that adding a bitmap container makes the
 * estimate grow.
 */
package org.roaringbitmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static rallemex.common.system.CdRamUsageEstimator.alignObjectSize;
import static rallemex.common.system.CdVirtualMachine.NUM_BYTES_ARRAY_HEADER;
import static rallemex.common.system.CdVirtualMachine.NUM_BYTES_OBJECT_HEADER;
import static rallemex.common.system.CdVirtualMachine.NUM_BYTES_OBJECT_REF;

import org.junit.jupiter.api.Test;

class RoaringUtilsTest {

	@Test
	void sizeOfMatchesHandCountAndGrows()
	{
		RoaringBitmap bitmap = RoaringBitmap.bitmapOf(1, 2);
		RoaringArray ra = bitmap.highLowContainer;
		ArrayContainer arr = (ArrayContainer) ra.values[0];
		int h = NUM_BYTES_OBJECT_HEADER, r = NUM_BYTES_OBJECT_REF, a = NUM_BYTES_ARRAY_HEADER;

		// Six aligned blocks are summed: the bitmap object, the RoaringArray object, its char keys
		// array (2 bytes each), its values array of references, the container object and its char
		// content array; the real array lengths are used, not the number of values.
		long expected = alignObjectSize(h + r)                      // bitmap: highLowContainer
				+ alignObjectSize(h + r + r + 4)                    // array: keys, values, size
				+ alignObjectSize(a + 2L * ra.keys.length)
				+ alignObjectSize(a + (long) r * ra.values.length)
				+ alignObjectSize(h + 4 + r)                        // container: cardinality, content
				+ alignObjectSize(a + 2L * arr.content.length);
		assertEquals(expected, RoaringUtils.sizeOf(bitmap));

		for (int ii = 0; ii < 10000; ii++)
			bitmap.add((1 << 16) + 2 * ii);                         // a bitmap container: 1024 longs
		// 1024 longs take 8192 bytes, so the size must exceed the first count by more than that.
		assertTrue(RoaringUtils.sizeOf(bitmap) > expected + 8 * 1024);

		RoaringBitmap runs = new RoaringBitmap();
		for (int ii = 0; ii < 10; ii++)
			runs.add(100L * ii, 100L * ii + 50);
		// runOptimize turns the array container into a run container, which the next assertion
		// checks by its run count.
		runs.runOptimize();
		RoaringArray rra = runs.highLowContainer;
		assertEquals(10, ((RunContainer) rra.values[0]).numberOfRuns());
		assertEquals(alignObjectSize(h + r)
				+ alignObjectSize(h + r + r + 4)
				+ alignObjectSize(a + 2L * rra.keys.length)
				+ alignObjectSize(a + (long) r * rra.values.length)
				+ alignObjectSize(h + r + 4)                        // container: valueslength, nbrruns
				+ alignObjectSize(a + 4L * 10),                     // 10 runs of a start and a length char
				RoaringUtils.sizeOf(runs));
	}
}
