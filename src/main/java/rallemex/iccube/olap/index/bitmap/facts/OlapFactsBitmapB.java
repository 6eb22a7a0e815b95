/*
 * Lets a caller set facts-bitmap bits one row id at a time, or copy every set bit of a BitSet
 * shifted by an offset.
 */
package rallemex.iccube.olap.index.bitmap.facts;

import java.util.BitSet;

public interface OlapFactsBitmapB {
    void facts_setBit(int rowId);

    void facts_appendBits(BitSet bits, int offset);
}
