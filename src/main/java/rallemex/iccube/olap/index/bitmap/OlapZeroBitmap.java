/*
 * Stateless empty bitmap, reachable only through INSTANCE because the constructor is private.
 * Every query reports empty: cardinality 0, no bit set, last bit -1 and the lowest sort order. Set
 * operations take shortcuts: or returns its argument, and returns this, and not builds an all-ones
 * bitmap for lastBit. Writes and andNot throw.
 */
package rallemex.iccube.olap.index.bitmap;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import java.util.BitSet;

public final class OlapZeroBitmap extends OlapAbstractBitmap implements OlapFactsBitmap {

	public static final OlapBitmap INSTANCE;

	private static long SHALLOW_SIZE_OF = -1;

	static {
		INSTANCE = new OlapZeroBitmap();
	}

	private OlapZeroBitmap() {
	}

	@Override
	public long sizeOf() {
		// Measured on the first call and cached, since the single instance has no fields to add.
		return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator
				.shallowSizeOf(this));
	}

	@Override
	public boolean isZero() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public boolean isNoEmpty() {
		return false;
	}

	@Override
	public boolean isReadOnlySingleton() {
		return false;
	}

	@Override
	public long cardinality() {
		return 0L;
	}

	@Override
	public int getLastBitPos() {
		return -1;
	}

	@Override
	public boolean getBit(int pos) {
		return false;
	}

	@Override
	public double sortOrder() {
		// -Double.MAX_VALUE ranks this bitmap below any finite sort order.
		return -Double.MAX_VALUE;
	}

	@Override
	public boolean apply(OlapBitmapCallback callback) {
		// With no positions to visit, the callback goes straight to onApplied.
		return callback.onApplied();
	}

	@Override
	public OlapBitmap or(OlapBitmap bitmap) {
		// The argument itself is returned, not a copy, so the caller ends up sharing it.
		return bitmap;
	}

	@Override
	public OlapBitmap and(OlapBitmap bitmap) {
		return this;
	}

	@Override
	public OlapBitmap andNot(OlapBitmap bitmap) {
		throw new CdDoNotCallMeProgrammingException();
	}

	@Override
	public OlapBitmap not(int lastBit) {
		return OlapBitmapFactory.createBitmapAllOnes(lastBit);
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
	public OlapZeroBitmap compact() {
		return this;
	}

	@Override
	public String toString() {
		return "ZERO";
	}

	@Override
	public boolean isOne() {
		return false;
	}

	@Override
	public OlapFactsBitmap facts_not(int lastBit) {
		// Reuses not and narrows its result to the facts bitmap type.
		return (OlapFactsBitmap) not(lastBit);
	}
}
