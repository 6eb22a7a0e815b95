/*
 * Estimates the memory and serialized size of an int-keyed Trove hash map of mutable Roaring
 * bitmaps. sizeOf adds the map's shallow size, cached in a static field, plus its value, key and
 * state arrays, and each bitmap's size only when ownedValues is true; serializedSizeOf sums the
 * serialized byte counts of all bitmaps.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.system.CdRamUsageEstimator;

import gnu.trove.TIntObjectHashMap;

import org.apache.commons.lang3.mutable.MutableLong;
import org.roaringbitmap.buffer.MutableRoaringBitmap;
import org.roaringbitmap.buffer.RoaringBufferUtil;

public class N_MutableBitmaps extends TIntObjectHashMap<MutableRoaringBitmap> {
  private static long SHALLOW_SIZE_OF = -1;

  public long sizeOf(int h, boolean ownedValues) {
    var size = new MutableLong(SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this)));
    size.addAndGet(CdRamUsageEstimator.shallowSizeOf(_values));
    // With ownedValues false only the table's own arrays are counted, not the bitmaps stored in
    // it.
    if (ownedValues) {
      forEachValue(bits -> {
        size.addAndGet(RoaringBufferUtil.sizeOf(bits));
        return true;
      });
    }
    size.addAndGet(CdRamUsageEstimator.sizeOf(_set));
    size.addAndGet(CdRamUsageEstimator.sizeOf(_states));

    return size.getValue();
  }

  public long serializedSizeOf(int h) {
    var size = new MutableLong();
    forEachValue(bits -> {
      // Bytes each bitmap would take when serialized, which is not the same as its size in memory.
      size.addAndGet(bits.serializedSizeInBytes());
      return true;
    });

    return size.getValue();
  }
}
