/*
 * Immutable bitmap with exactly one set bit at a fixed position. Queries are answered from that
 * position alone: cardinality is 1, getBit is true only there, and the last bit is the position
 * itself. Writes and or/and/andNot throw, while not copies the bit into a new mutable bitmap and
 * negates that copy. Equality and hash depend only on the position.
 */
package rallemex.iccube.olap.index.bitmap;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;

import java.util.BitSet;

public class OlapSingletonBitmapReadOnly extends OlapAbstractBitmap {

	/**
	 * Computed on the first sizeOf call and shared by all instances; the shallow size is the whole
	 * size because the only field is an int.
	 */
	private static long SHALLOW_SIZE_OF = -1;

	private final int point;

	public OlapSingletonBitmapReadOnly(int pos) {
		point = pos;
	}

	@Override
	public long sizeOf() {
		return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator
				.shallowSizeOf(this));
	}

	@Override
	public boolean isZero() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isNoEmpty() {
		return true;
	}

	@Override
	public boolean isReadOnlySingleton() {
		return true;
	}

	@Override
	public long cardinality() {
		return 1L;
	}

	@Override
	public int getLastBitPos() {
		return point;
	}

	@Override
	public boolean getBit(int pos) {
		return (pos == point);
	}

	@Override
	public double sortOrder() {
		return 0;
	}

	@Override
	public final boolean apply(OlapBitmapCallback callback) {
		// onApplied runs only when onPoint accepts the single position; otherwise false is
		// returned and onApplied is never called.
		if (callback.onPoint(point)) {
			return callback.onApplied();
		}
		return false;
	}

	@Override
	public OlapBitmap or(OlapBitmap bitmap) {
		throw new CdDoNotCallMeProgrammingException();
	}

	@Override
	public OlapBitmap and(OlapBitmap bitmap) {
		throw new CdDoNotCallMeProgrammingException();
	}

	@Override
	public OlapBitmap andNot(OlapBitmap bitmap) {
		throw new CdDoNotCallMeProgrammingException();
	}

	@Override
	public OlapBitmap not(int lastBit) {
		// A new mutable bitmap is needed because this instance rejects setBit.
		OlapBitmap bitmap = OlapBitmapFactory.createBitmap();
		bitmap.setBit(point);
		return bitmap.not(lastBit);
	}

	@Override
	public void setBit(int pos) {
		throw new CdDoNotCallMeProgrammingException();
	}

	@Override
	public void appendBits(BitSet bits, int offset) {
		throw new CdDoNotCallMeProgrammingException();
	}

	@Override
	public OlapSingletonBitmapReadOnly compact() {
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		OlapSingletonBitmapReadOnly that = (OlapSingletonBitmapReadOnly) o;
		return point == that.point;
	}

	@Override
	public int hashCode() {
		// The position itself serves as the hash, which is consistent with equals.
		return point;
	}
}
