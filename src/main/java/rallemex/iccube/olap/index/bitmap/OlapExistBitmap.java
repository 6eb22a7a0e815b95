/*
 * Small bitmap contract for recording set bit positions. Static helpers return the shared
 * OlapOneBitmap instance or pass creation on to OlapBitmapFactory.
 */
package rallemex.iccube.olap.index.bitmap;

import rallemex.iccube.olap.entity.member.OlapMember;

import org.jetbrains.annotations.NotNull;

public interface OlapExistBitmap {
	static OlapExistBitmap getOne() {
		return OlapOneBitmap.INSTANCE;
	}

	static OlapExistBitmap createBitmap() {
		return OlapBitmapFactory.createBitmap();
	}

	static OlapExistBitmap createSingletonBitmapReadOnly(int bit) {
		return OlapBitmapFactory.createSingletonBitmapReadOnly(bit);
	}

	/**
	 * Compares by identity, so only the shared instance counts, not some other bitmap whose isOne
	 * returns true.
	 */
	static boolean isOneBitmap(OlapExistBitmap bitmap) {
		return (bitmap == OlapOneBitmap.INSTANCE);
	}

	boolean isOne();

	void setBit(int bit);

	@NotNull
	OlapExistBitmap compact();

	long sizeOf();

	boolean getBit(int bit);

	long cardinality();

	boolean apply(OlapBitmapCallback callback);

	/**
	 * A member is recorded at the bit given by its unique hierarchy member index.
	 */
	default void setBit(OlapMember member) {
		setBit(member.getUniqueHierarchyMemberIndex());
	}
}
