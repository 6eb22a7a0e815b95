/*
 * Fills a roaring bitmap, kept to one container, with row ids for one hierarchy and member index.
 * Rows must arrive in non-decreasing key order. A row with a higher key first hands the current
 * bitmap to the owner; the bitmap is then cleared and restarted on the new key.
 */
package rallemex.iccube.olap.index.bitmap.facts.roaring;

import rallemex.iccube.cluster.node.facts.N_FactPageRoaringBitmapBufferGutsContainer;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapB;

import java.util.BitSet;

import org.roaringbitmap.buffer.MutableRoaringBitmap;
import org.roaringbitmap.buffer.RoaringBufferUtil;

public class OlapFactsBitmapRoaringBufferB implements OlapFactsBitmapB {

	private final N_FactPageRoaringBitmapBufferGutsContainer owner;
	private final int hierarchyIdx;
	private final int memberIdx;
	private final MutableRoaringBitmap cBitmap;

	public OlapFactsBitmapRoaringBufferB(N_FactPageRoaringBitmapBufferGutsContainer owner, int hierarchyIdx, int memberIdx, MutableRoaringBitmap guts) {
		this.owner = owner;
		this.hierarchyIdx = hierarchyIdx;
		this.memberIdx = memberIdx;
		this.cBitmap = guts;
	}

	@Override
	public void facts_setBit(int rowId) {
		int cc = cBitmap.getContainerCount();
		if (cc == 1) {
			char cKey = RoaringBufferUtil.getOnlyKey(cBitmap);
			char key = RoaringBufferUtil.getKey(rowId);
			if (key > cKey) {
				// flush runs while the bitmap still holds the old rows; only after that is the
				// same instance cleared and started on the new key.
				owner.flush(hierarchyIdx, memberIdx, cBitmap);
				cBitmap.clear();
				cBitmap.add(rowId);
			} else if (key == cKey) {
				cBitmap.add(rowId);
			} else {
				throw new RuntimeException("internal error : unexpected row " + rowId + " key:" + key + " (cKey:" + cKey + ")");
			}
		} else if (cc == 0) {
			cBitmap.add(rowId);
		} else {
			throw new RuntimeException("internal error : unexpected container count " + cc);
		}
	}

	@Override
	public void facts_appendBits(BitSet bits, int offset) {
		// Set bits are visited in increasing order, so rows stay sorted as facts_setBit needs;
		// e.g. bits {0, 3} with offset 100 set rows 100 and 103.
		for (int rowIdx = bits.nextSetBit(0); rowIdx >= 0; rowIdx = bits.nextSetBit(rowIdx + 1)) {
			facts_setBit(offset + rowIdx);
		}
	}

	@Override
	public String toString() {
		return hierarchyIdx + ":" + memberIdx +" " + cBitmap.toString();
	}
}
