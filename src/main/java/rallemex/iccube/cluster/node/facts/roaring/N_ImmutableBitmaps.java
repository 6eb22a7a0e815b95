/*
 * Estimates the memory and serialized size of an int-keyed Trove hash map of byte arrays. sizeOf
 * adds the map's shallow size, its value, key and state arrays, and each byte array when
 * ownedValues is true; serializedSizeOf sums the array lengths.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.system.CdRamUsageEstimator;

import gnu.trove.TIntObjectHashMap;

import org.apache.commons.lang3.mutable.MutableLong;

public class N_ImmutableBitmaps extends TIntObjectHashMap<byte[]> {
  /**
   * -1 means not yet measured; the first sizeOf call stores the shallow size, which every instance
   * then shares.
   */
  private static long SHALLOW_SIZE_OF = -1;

  public long sizeOf(int h, boolean ownedValues) {
    var size = new MutableLong(SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this)));
    size.addAndGet(CdRamUsageEstimator.shallowSizeOf(_values));
    if (ownedValues) {
      forEachValue(bits -> {
        size.addAndGet(CdRamUsageEstimator.sizeOf(bits));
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
      size.addAndGet(bits.length);
      return true;
    });
    return size.getValue();
  }
}
