/*
 * Checks what the two bitmap maps count as memory and serialized size. The memory of owned values
 * is measured as sizeOf(0, true) minus sizeOf(0, false).
 */
package rallemex.iccube.cluster.node.facts.roaring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.system.CdVirtualMachine;

import org.junit.jupiter.api.Test;
import org.roaringbitmap.buffer.MutableRoaringBitmap;
import org.roaringbitmap.buffer.RoaringBufferUtil;

class N_BitmapsTest {

  @Test
  void mapSizesCountOwnedValues() {
    N_ImmutableBitmaps immutables = new N_ImmutableBitmaps();
    immutables.put(1, new byte[10]);
    immutables.put(2, new byte[100]);
    int arrayHeader = CdVirtualMachine.NUM_BYTES_ARRAY_HEADER;
    // Each owned byte array costs its aligned header plus its length: align(header + 10) +
    // align(header + 100).
    assertEquals(CdRamUsageEstimator.alignObjectSize(arrayHeader + 10) + CdRamUsageEstimator.alignObjectSize(arrayHeader + 100),
        immutables.sizeOf(0, true) - immutables.sizeOf(0, false));
    // The serialized size of the byte arrays is their lengths alone: 10 + 100 = 110.
    assertEquals(110, immutables.serializedSizeOf(0));

    N_MutableBitmaps mutables = new N_MutableBitmaps();
    MutableRoaringBitmap bitmap = MutableRoaringBitmap.bitmapOf(1, 2, 3);
    mutables.put(7, bitmap);
    long owned = mutables.sizeOf(0, true);
    // For a mutable bitmap, the owned part is the library's own size estimate of that bitmap.
    assertEquals(RoaringBufferUtil.sizeOf(bitmap), owned - mutables.sizeOf(0, false));

    // 1 << 20 has high bits 16, while 1, 2 and 3 have high bits 0, so this value adds a new
    // container. The owned size is read from the bitmap's current state, so it grows.
    bitmap.add(1 << 20);
    assertTrue(mutables.sizeOf(0, true) > owned);
    // The serialized size also follows the bitmap as it is now.
    assertEquals(bitmap.serializedSizeInBytes(), mutables.serializedSizeOf(0));
  }
}
