/*
 * Tests the key helpers of RoaringBufferUtil, which work on the high 16 bits of a value, and
 * checks that its size estimate grows as containers are added.
 */
package org.roaringbitmap.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RoaringBufferUtilTest {

	@Test
	void keyHelpersAnswerTheHigh16Bits()
	{
		// 0x00030005 has high bits 3 and low bits 5.
		assertEquals(3, RoaringBufferUtil.getKey(0x00030005));

		MutableRoaringBitmap bitmap = MutableRoaringBitmap.bitmapOf(0x00030005, 0x00030007);
		assertEquals(3, RoaringBufferUtil.getOnlyKey(bitmap));
		assertTrue(RoaringBufferUtil.hasKey(bitmap, (char) 3));
		// 5 occurs here only as a low part, not as a key, so hasKey answers false.
		assertFalse(RoaringBufferUtil.hasKey(bitmap, (char) 5));

		bitmap.add(0x00050000);
		// 0x00050000 adds key 5, so with two keys there is no only key; an empty bitmap has none
		// either.
		assertThrows(RuntimeException.class, () -> RoaringBufferUtil.getOnlyKey(bitmap));
		assertThrows(RuntimeException.class, () -> RoaringBufferUtil.getOnlyKey(new MutableRoaringBitmap()));
	}

	@Test
	void sizeOfGrowsWithContent()
	{
		MutableRoaringBitmap bitmap = MutableRoaringBitmap.bitmapOf(1);
		long small = RoaringBufferUtil.sizeOf(bitmap);

		for (int ii = 0; ii < 10000; ii++)
			bitmap.add((1 << 16) + 2 * ii);
		// Adds a range of 1000 values under key 5 as one more container.
		bitmap.add(5L << 16, (5L << 16) + 1000);
		assertTrue(RoaringBufferUtil.sizeOf(bitmap) > small + 8 * 1024);
	}
}
