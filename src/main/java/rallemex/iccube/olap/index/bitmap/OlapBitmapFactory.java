/*
 * Static creation points for bitmaps: a read-only bitmap with a single bit, an all-ones bitmap of
 * a given count built by ConciseMaths, or an empty mutable concise bitmap.
 */
package rallemex.iccube.olap.index.bitmap;

import rallemex.iccube.olap.index.bitmap.concise.ConciseMaths;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmap;

import org.jetbrains.annotations.NotNull;

public abstract class OlapBitmapFactory {
    /**
     * A public limit for callers; no method in this class checks against it.
     */
    public static final int MAX_ALLOWED_INTEGER = 1040187422;

    @NotNull
    public static OlapBitmap createSingletonBitmapReadOnly(int bit) {
        return new OlapSingletonBitmapReadOnly(bit);
    }

    @NotNull
    public static OlapBitmap createBitmapAllOnes(int count) {
        return ConciseMaths.createAllOnes(count);
    }

    @NotNull
    public static OlapBitmap createBitmap() {
        return new OlapConciseBitmap();
    }
}
