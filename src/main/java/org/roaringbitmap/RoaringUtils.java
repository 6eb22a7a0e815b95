/*
 * Estimates the heap footprint of a RoaringBitmap by walking from the bitmap to its key/container
 * array and then to each container. At each level it adds a shallow object size plus the size of
 * the data behind it. Shallow sizes are measured on the first instance of each class and reused
 * for every later one, so the estimate assumes all instances of a class share one shallow size.
 */
package org.roaringbitmap;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.system.CdVirtualMachine;

public abstract class RoaringUtils
{
	// Shallow sizes are computed once on first use; -1 means not yet known
	private static long SHALLOW_SIZE_OF            = -1;
	private static long HIGH_LOW_SHALLOW_SIZE_OF   = -1;
	private static long ARR_SHALLOW_SIZE_OF        = -1;
	private static long BITMAP_SHALLOW_SIZE_OF     = -1;
	private static long RUN_SHALLOW_SIZE_OF        = -1;

	private RoaringUtils()
	{
		super();
	}

	public static long sizeOf(final RoaringBitmap bitmap)
	{
		long size = 0;

		size += SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(bitmap));
		// The bitmap's own shallow size covers only its fields, so the key/container array is
		// added separately.
		size += sizeOf(bitmap.highLowContainer);

		return size;
	}

	public static long sizeOf(final RoaringArray highLowContainer)
	{
		long size = 0;

		size += HIGH_LOW_SHALLOW_SIZE_OF != -1 ? HIGH_LOW_SHALLOW_SIZE_OF : (HIGH_LOW_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(highLowContainer));
		// Keys are sized with their contents, but the values array only shallowly, because each
		// container it references is added one by one in the loop below.
		size += CdRamUsageEstimator.sizeOf(highLowContainer.keys);
		size += CdRamUsageEstimator.shallowSizeOf(highLowContainer.values);

		// The loop walks the whole values array; a null slot fails every instanceof test in
		// sizeOf(Container) and adds 0.
		for (Container container : highLowContainer.values)
			size += sizeOf(container);

		return size;
	}

	private static long sizeOf(final Container container)
	{
		if (container instanceof ArrayContainer arr)
			return sizeOf(arr);
		if (container instanceof BitmapContainer bitmap)
			return sizeOf(bitmap);
		if (container instanceof RunContainer run)
			return sizeOf(run);
		// Any other Container subtype contributes nothing to the estimate.
		return 0;
	}

	private static long sizeOf(final ArrayContainer arr)
	{
		long size = 0;

		size += ARR_SHALLOW_SIZE_OF != -1 ? ARR_SHALLOW_SIZE_OF : (ARR_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(arr));
		// The content array is sized in full, including any capacity beyond the stored values.
		size += CdRamUsageEstimator.sizeOf(arr.content);

		return size;
	}

	private static long sizeOf(final BitmapContainer bitmap)
	{
		long size = 0;

		size += BITMAP_SHALLOW_SIZE_OF != -1 ? BITMAP_SHALLOW_SIZE_OF : (BITMAP_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(bitmap));
		size += CdRamUsageEstimator.sizeOf(bitmap.bitmap);

		return size;
	}

	private static long sizeOf(final RunContainer run)
	{
		long size = 0;

		size += RUN_SHALLOW_SIZE_OF != -1 ? RUN_SHALLOW_SIZE_OF : (RUN_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(run));
		// The run data is sized from nbrruns at 4 bytes each (a start and a length char), aligned to the object boundary,
		// rather than from the whole backing array.
		size += CdRamUsageEstimator.alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + 4 * (long)run.nbrruns);

		// For example, 3 runs give the array header plus 12 bytes, rounded up to the object
		// alignment.
		return size;
	}
}
