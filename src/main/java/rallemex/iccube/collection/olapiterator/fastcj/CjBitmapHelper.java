package rallemex.iccube.collection.olapiterator.fastcj;

import org.roaringbitmap.buffer.MutableRoaringBitmap;

public abstract class CjBitmapHelper {

	/**
	 * The bitmap a fast crossjoin works on: the rows kept, built container by container.
	 */
	public static class CjBitmap extends MutableRoaringBitmap {
	}
}
