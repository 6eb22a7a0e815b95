/*
 * Estimates the heap footprint of a MutableRoaringBitmap by walking bitmap, key/container array
 * and each mappeable container, and offers small helpers that read container keys of an
 * ImmutableRoaringBitmap. Each container is counted as its shallow size, plus the shallow size of
 * an empty CharBuffer or LongBuffer, plus the container's serialized size in bytes. Every shallow
 * size is measured once, on first use, and reused for all later instances.
 */
package org.roaringbitmap.buffer;

import rallemex.common.system.CdRamUsageEstimator;

import java.nio.CharBuffer;
import java.nio.LongBuffer;

public abstract class RoaringBufferUtil
{
	// Shallow sizes are computed once on first use; -1 means not yet known
	private static long MUTABLE_SHALLOW_SIZE_OF     = -1;
	private static long HIGH_LOW_SHALLOW_SIZE_OF    = -1;
	private static long ARR_SHALLOW_SIZE_OF         = -1;
	private static long BITMAP_SHALLOW_SIZE_OF      = -1;
	private static long RUN_SHALLOW_SIZE_OF         = -1;
	/**
	 * Shared by the array and run container estimates, so whichever is sized first sets it for
	 * both.
	 */
	private static long CHAR_BUFFER_SHALLOW_SIZE_OF = -1;
	private static long LONG_BUFFER_SHALLOW_SIZE_OF = -1;

	private RoaringBufferUtil()
	{
		super();
	}

	public static long sizeOf(final MutableRoaringBitmap bitmap)
	{
		long size = 0;

		size += MUTABLE_SHALLOW_SIZE_OF != -1 ? MUTABLE_SHALLOW_SIZE_OF : (MUTABLE_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(bitmap));
		// The cast throws ClassCastException if highLowContainer is not a MutableRoaringArray.
		size += sizeOf((MutableRoaringArray)bitmap.highLowContainer);

		return size;
	}

	public static long sizeOf(final MutableRoaringArray highLowContainer)
	{
		long size = 0;

		size += HIGH_LOW_SHALLOW_SIZE_OF != -1 ? HIGH_LOW_SHALLOW_SIZE_OF : (HIGH_LOW_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(highLowContainer));
		size += CdRamUsageEstimator.sizeOf(highLowContainer.keys);
		// Only shallow here, since each referenced container is added in the loop below.
		size += CdRamUsageEstimator.shallowSizeOf(highLowContainer.values);

		// A null slot in values fails every instanceof test below and adds 0.
		for (MappeableContainer container : highLowContainer.values)
			size += sizeOf(container);

		return size;
	}

	private static long sizeOf(final MappeableContainer container)
	{
		if (container instanceof MappeableArrayContainer arr)
			return sizeOf(arr);
		if (container instanceof MappeableBitmapContainer bitmap)
			return sizeOf(bitmap);
		if (container instanceof MappeableRunContainer run)
			return sizeOf(run);
		// Any other MappeableContainer subtype contributes nothing.
		return 0;
	}

	private static long sizeOf(final MappeableArrayContainer arr)
	{
		long size = 0;

		size += ARR_SHALLOW_SIZE_OF != -1 ? ARR_SHALLOW_SIZE_OF : (ARR_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(arr));
		// An empty CharBuffer is allocated only on the first call, to measure its shallow size.
		size += CHAR_BUFFER_SHALLOW_SIZE_OF != -1 ? CHAR_BUFFER_SHALLOW_SIZE_OF : (CHAR_BUFFER_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(CharBuffer.allocate(0)));
		// The data size is taken from the serialized size rather than from the buffer's capacity.
		size += arr.serializedSizeInBytes();

		return size;
	}

	private static long sizeOf(final MappeableBitmapContainer bitmap)
	{
		long size = 0;

		size += BITMAP_SHALLOW_SIZE_OF != -1 ? BITMAP_SHALLOW_SIZE_OF : (BITMAP_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(bitmap));
		size += LONG_BUFFER_SHALLOW_SIZE_OF != -1 ? LONG_BUFFER_SHALLOW_SIZE_OF : (LONG_BUFFER_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(LongBuffer.allocate(0)));
		// Same pattern as the array case, with an empty LongBuffer measured once instead.
		size += bitmap.serializedSizeInBytes();

		return size;
	}

	private static long sizeOf(final MappeableRunContainer run)
	{
		long size = 0;

		size += RUN_SHALLOW_SIZE_OF != -1 ? RUN_SHALLOW_SIZE_OF : (RUN_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(run));
		size += CHAR_BUFFER_SHALLOW_SIZE_OF != -1 ? CHAR_BUFFER_SHALLOW_SIZE_OF : (CHAR_BUFFER_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(CharBuffer.allocate(0)));
		size += run.serializedSizeInBytes();

		return size;
	}

	public static char getOnlyKey(ImmutableRoaringBitmap bitmap)
	{
		int size = bitmap.highLowContainer.size();

		// Only a bitmap with exactly one container has a single key to return.
		if (size == 1)
			return bitmap.highLowContainer.getKeyAtIndex(0);

		// For example, an empty bitmap has 0 containers and lands here, as does one with 2 or
		// more.
		throw new RuntimeException("internal error : unexpected container count " + size);
	}

	public static boolean hasKey(final ImmutableRoaringBitmap bitmap, char key)
	{
		// getIndex returns a negative value when the key is absent, so any index from 0 up means
		// present.
		return bitmap.highLowContainer.getIndex(key) >= 0;
	}

	public static char getKey(final int value)
	{
		// The high 16 bits select the container; for example, 70000 >>> 16 gives key 1.
		return BufferUtil.highbits(value);
	}
}
