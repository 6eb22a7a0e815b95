/*
 * Keeps per-hierarchy, per-member row bitmaps for one fact page entirely in memory, in two stores
 * indexed by hierarchy. One store holds serialized little-endian roaring bitmaps as byte arrays.
 * The other holds mutable roaring bitmaps that writers fill through getOrCreateBitmapMT. Reads OR
 * the two stores for a member, so a row counts as set if either store has it, while compact and
 * flush move mutable bitmaps into the serialized store. save writes both stores after a -1 marker;
 * restore reads that layout or, without the marker, an older concise-bitmap layout that it replays
 * bit by bit into mutable bitmaps.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.node.facts.roaring.N_ImmutableBitmaps;
import rallemex.iccube.cluster.node.facts.roaring.N_MutableBitmaps;
import rallemex.iccube.cluster.node.facts.sparse.N_SparseList;
import rallemex.iccube.cluster.node.facts.sparse.N_SparseListBackupHelper;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.olap.index.bitmap.OlapBitmapNotStoppableCallback;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmap;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmapArrayGuts;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapB;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferB;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferZero;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapRoaringBitmapBufferGuts;

import gnu.trove.TIntObjectHashMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.BufferFastAggregation;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MutableRoaringBitmap;
import org.roaringbitmap.buffer.RoaringBufferUtil;

public class N_FactPageRoaringBitmapBufferGutsContainer extends N_FactPageBitmapGutsContainer<OlapRoaringBitmapBufferGuts> {

	/**
	 * Taken only by getOrCreateBitmapMT; reads, flush, compact, duplicate and restore run without
	 * it.
	 */
	final private ReentrantLock bitmapsLOCK = new ReentrantLock();

	/**
	 * Serialized bitmaps per hierarchy index, keyed by member index; each array is what serialize
	 * produced, in little-endian order. A slot stays null until a member of that hierarchy is
	 * stored.
	 */
	private N_ImmutableBitmaps[] iBitmaps;
	/**
	 * Mutable bitmaps per hierarchy index, keyed by member index, that receive new bits; compact
	 * empties every slot into iBitmaps.
	 */
	private N_MutableBitmaps[] cBitmaps;

	public N_FactPageRoaringBitmapBufferGutsContainer(S_SchemaDef schemaDef, N_MeasureGroup measureGroup, String nameForStats) {
		super(schemaDef, measureGroup, nameForStats);

		// Both arrays start with one slot per indexing hierarchy; onDimensionChanged can grow them
		// later.
		iBitmaps = new N_ImmutableBitmaps[schemaDef.getIndexingHierarchyArraySize()];
		cBitmaps = new N_MutableBitmaps[schemaDef.getIndexingHierarchyArraySize()];
	}

	@Override
	public void cleanupResources(OlapFileCleaner fileCleaner) {
		// nothing to do for this implementation
	}

	@Override
	public boolean isIndexInFiles() {
		return false;
	}

	@Override
	public int getBitmapCount() {
		// Packs the hierarchy into the high 32 bits and the member into the low 32, so a member
		// held in both stores counts once; hierarchy 2 and member 5 give key 8589934597. Masking
		// with 0xffffffffL keeps a negative member index from sign-extending over the hierarchy
		// bits.
		Set<Long> keys = new HashSet<>();
		for (int hh = 0; hh < iBitmaps.length; hh++) {
			final TIntObjectHashMap<byte[]> hierarchy = iBitmaps[hh];
			if (hierarchy != null) {
				final int hh_ = hh;
				hierarchy.forEachKey(mm -> {
					keys.add((((long) hh_) << 32) | (mm & 0xffffffffL));
					return true;
				});
			}
		}
		for (int hh = 0; hh < cBitmaps.length; hh++) {
			final TIntObjectHashMap<MutableRoaringBitmap> hierarchy = cBitmaps[hh];
			if (hierarchy != null) {
				final int hh_ = hh;
				hierarchy.forEachKey(mm -> {
					keys.add((((long) hh_) << 32) | (mm & 0xffffffffL));
					return true;
				});
			}
		}
		return keys.size();
	}

	@Override
	public long getBitmapsFilesSize() {
		// we are not contributing to file size
		return 0;
	}

	@Override
	public long getBitmapsFilesLostSize() {
		// we are not contributing to file size
		return 0;
	}

	/**
	 * Shallow size of an instance, measured on the first call and then shared by every instance
	 * because it is static; -1 means not yet measured.
	 */
	private static long SHALLOW_SIZE_OF = -1;
	@Override
	public long sizeOf() {
		long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
		size += CdRamUsageEstimator.shallowSizeOf(iBitmaps);
		// Adds each non-null hierarchy map's own deep estimate, passing its hierarchy index.
		for (int hh = 0; hh < iBitmaps.length; hh++) {
			final N_ImmutableBitmaps hierarchy = iBitmaps[hh];
			if (hierarchy != null) {
				size += hierarchy.sizeOf(hh, true);
			}
		}
		size += CdRamUsageEstimator.shallowSizeOf(cBitmaps);
		for (int hh = 0; hh < cBitmaps.length; hh++) {
			final N_MutableBitmaps hierarchy = cBitmaps[hh];
			if (hierarchy != null) {
				size += hierarchy.sizeOf(hh, true);
			}
		}
		return size;
	}

	@Override
	public long serializedSizeOf() {
		// Sums each store's serialized estimate; null hierarchy slots add nothing.
		long size = 0;
		for (int hh = 0; hh < iBitmaps.length; hh++) {
			final N_ImmutableBitmaps hierarchy = iBitmaps[hh];
			if (hierarchy != null) {
				size += hierarchy.serializedSizeOf(hh);
			}
		}
		for (int hh = 0; hh < cBitmaps.length; hh++) {
			final N_MutableBitmaps hierarchy = cBitmaps[hh];
			if (hierarchy != null) {
				size += hierarchy.serializedSizeOf(hh);
			}
		}
		return size;
	}

	@Override
	public void onLoadCompleted(N_CancellingContext context) {
		// nothing to do for this implementation
	}

	@Override
	public void onIncrLoadCompleted(N_CancellingContext context) {
		// nothing to do for this implementation
	}

	@Override
	public void compact()
	{
		// The first pass run-optimizes every mutable bitmap. The second pass flushes each one into
		// iBitmaps and then nulls its hierarchy slot, so afterwards all bits live only in the
		// serialized store. The next getOrCreateBitmapMT for that hierarchy starts a fresh map.
		for (int hh = 0; hh < cBitmaps.length; hh++) {
			final TIntObjectHashMap<MutableRoaringBitmap> hierarchy = cBitmaps[hh];
			if (hierarchy != null) {
				hierarchy.forEachValue(bits -> {
					bits.runOptimize();
					return true;
				});
			}
		}
		for (int hh = 0; hh < cBitmaps.length; hh++) {
			final TIntObjectHashMap<MutableRoaringBitmap> hierarchy = cBitmaps[hh];
			if (hierarchy != null) {
				final int hh_ = hh;
				hierarchy.forEachEntry((mm, bits) -> {
					flush(hh_, mm, bits);
					return true;
				});
			}
			// Set even when the slot was already null, so every slot ends up cleared.
			cBitmaps[hh] = null;
		}
	}

	@Override
	public void onDimensionChanged(N_BuildSchemaContext context, N_MeasureGroup measureGroup, S_SchemaDef schemaDef) {
		// Arrays only grow: a smaller schema size keeps the current length and all existing
		// bitmaps.
		if (schemaDef.getIndexingHierarchyArraySize() > iBitmaps.length) {
			iBitmaps = Arrays.copyOf(iBitmaps, schemaDef.getIndexingHierarchyArraySize());
			cBitmaps = Arrays.copyOf(cBitmaps, schemaDef.getIndexingHierarchyArraySize());
		}
	}

	@Override
	@Nullable
	public OlapRoaringBitmapBufferGuts getGutsForStats(int hierarchyIdx, int memberIndex) {
		// This container exposes no per-bitmap guts for stats.
		return null;
	}

	@Override
	@Nullable
	public OlapFactsBitmap getForRead(int hierarchyIdx, int memberIdx) {
		// An index past either array's end reads as an absent hierarchy, not an error.
		final TIntObjectHashMap<byte[]> hBitmapsI = hierarchyIdx >= iBitmaps.length ? null : iBitmaps[hierarchyIdx];
		final TIntObjectHashMap<MutableRoaringBitmap> hBitmapsC = hierarchyIdx >= cBitmaps.length ? null : cBitmaps[hierarchyIdx];
		// With neither store holding this hierarchy, the base hierarchy decides the result. If the
		// base has bitmaps here, the answer is the all-zero bitmap; otherwise it is null, meaning
		// not indexed.
		if (hBitmapsI == null && hBitmapsC == null) {
			final Integer baseIndex = schemaDef.getBaseHierarchyIndex(hierarchyIdx);
			if (baseIndex != null && (iBitmaps[baseIndex] != null || cBitmaps[baseIndex] != null)) {
				// it means that this hierarchy exists for another measure group but not for this one
				return OlapFactsBitmapRoaringBufferZero.INSTANCE;
			}
			return null;
		}
		final byte[] iBitmap = hBitmapsI != null ? hBitmapsI.get(memberIdx) : null;
		final MutableRoaringBitmap cBitmap = hBitmapsC != null ? hBitmapsC.get(memberIdx) : null;
		// The serialized bytes are wrapped, not copied, in the same byte order serialize uses.
		// When both stores hold the member, the OR builds a new bitmap, so later writes to cBitmap
		// do not show in it. The mutable-only case below wraps cBitmap itself.
		if (iBitmap != null) {
			final ByteBuffer bb = ByteBuffer.wrap(iBitmap);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			if (cBitmap != null) {
				return new OlapFactsBitmapRoaringBuffer(BufferFastAggregation.or(new ImmutableRoaringBitmap(bb), cBitmap));
			}
			return new OlapFactsBitmapRoaringBuffer(new ImmutableRoaringBitmap(bb));
		}
		if (cBitmap != null) {
			return new OlapFactsBitmapRoaringBuffer(cBitmap);
		}
		// The hierarchy exists but the member is in neither store, so it reads as an empty bitmap
		// rather than null.
		return OlapFactsBitmapRoaringBufferZero.INSTANCE;
	}

	@Override
	public OlapFactsBitmapB getOrCreateBitmap(int tupleIndex, int hierarchyIdx, int memberIdx) {
		// Both entry points share the locked path; tupleIndex is not used there.
		return getOrCreateBitmapMT(tupleIndex, hierarchyIdx, memberIdx);
	}

	@Override
	public OlapFactsBitmapB getOrCreateBitmapMT(int tupleIndex, int hierarchyIdx, int memberIdx) {
		// Creating the hierarchy map and the member bitmap under one lock keeps two threads from
		// each installing their own bitmap for the same member and losing bits. hierarchyIdx must
		// be below cBitmaps.length, as the slot is indexed without a bounds check.
		bitmapsLOCK.lock(); // bruteforce for now !!!
		try {

			N_MutableBitmaps hierarchyWords = cBitmaps[hierarchyIdx];
			if (hierarchyWords == null) {
				cBitmaps[hierarchyIdx] = hierarchyWords = new N_MutableBitmaps();
			}
			MutableRoaringBitmap bits = hierarchyWords.get(memberIdx);
			if (bits == null) {
				hierarchyWords.put(memberIdx, bits = new MutableRoaringBitmap());
			}
			return new OlapFactsBitmapRoaringBufferB(this, hierarchyIdx, memberIdx, bits);
		} finally {
			bitmapsLOCK.unlock();
		}
	}

	@Override
	public void duplicate(int fromHierarchyIdx, int fromMemberIdx, int toHierarchyIdx, int toMemberIdx) {
		// Copies the member from each store separately, so a member split between serialized and
		// mutable bits keeps both parts. If the serialized half succeeds and the mutable half then
		// throws, the serialized copy stays in place.
		duplicateI(fromHierarchyIdx, fromMemberIdx, toHierarchyIdx, toMemberIdx);
		duplicateC(fromHierarchyIdx, fromMemberIdx, toHierarchyIdx, toMemberIdx);
	}

	private void duplicateI(int fromHierarchyIdx, int fromMemberIdx, int toHierarchyIdx, int toMemberIdx) {
		final TIntObjectHashMap<byte[]> fromHierarchyWords;
		// Index failures are rethrown with the hierarchy, the member and the container name, so
		// the message shows which lookup failed.
		try {
			fromHierarchyWords = iBitmaps[fromHierarchyIdx];
		} catch (RuntimeException ex) {
			throw new RuntimeException("internal error: index error (from) hierarchy [" + fromHierarchyIdx + "] facts : " + nameForStats, ex);
		}
		if (fromHierarchyWords == null) {
			return; // hierarchy is empty anyway
		}
		final byte[] fromWords;
		try {
			fromWords = fromHierarchyWords.get(fromMemberIdx);
		} catch (RuntimeException ex) {
			throw new RuntimeException("internal error: index error (from) member [" + fromMemberIdx + "] (from) hierarchy [" + fromHierarchyIdx + "] facts : " + nameForStats, ex);
		}
		if (fromWords == null) {
			return; // member is empty anyway
		}
		TIntObjectHashMap<byte[]> toHierarchyWords;
		try {
			toHierarchyWords = iBitmaps[toHierarchyIdx];
		} catch (RuntimeException ex) {
			throw new RuntimeException("internal error: index error (to) hierarchy [" + toHierarchyIdx + "] facts : " + nameForStats, ex);
		}
		if (toHierarchyWords == null) {
			toHierarchyWords = iBitmaps[toHierarchyIdx] = new N_ImmutableBitmaps();
		}
		byte[] toWords;
		try {
			toWords = toHierarchyWords.get(toMemberIdx);
		} catch (RuntimeException ex) {
			throw new RuntimeException("internal error: index error (to) member [" + toMemberIdx + "] (to) hierarchy [" + toHierarchyIdx + "] facts : " + nameForStats, ex);
		}
		// Refuses to overwrite: the target member must not exist yet in this store.
		if (toWords != null) {
			throw new RuntimeException("internal error: existing index for (to) member [" + toMemberIdx + "] (to) hierarchy [" + toHierarchyIdx + "] facts : " + nameForStats);
		}
		// A full copy, so the target never shares the source's array.
		toWords = Arrays.copyOf(fromWords, fromWords.length);
		toHierarchyWords.put(toMemberIdx, toWords);
	}

	private void duplicateC(int fromHierarchyIdx, int fromMemberIdx, int toHierarchyIdx, int toMemberIdx) {
		final TIntObjectHashMap<MutableRoaringBitmap> fromHierarchyWords;
		try {
			fromHierarchyWords = cBitmaps[fromHierarchyIdx];
		} catch (RuntimeException ex) {
			throw new RuntimeException("internal error: index error (from) hierarchy [" + fromHierarchyIdx + "] facts : " + nameForStats, ex);
		}
		if (fromHierarchyWords == null) {
			return; // hierarchy is empty anyway
		}
		final MutableRoaringBitmap fromWords;
		try {
			fromWords = fromHierarchyWords.get(fromMemberIdx);
		} catch (RuntimeException ex) {
			throw new RuntimeException("internal error: index error (from) member [" + fromMemberIdx + "] (from) hierarchy [" + fromHierarchyIdx + "] facts : " + nameForStats, ex);
		}
		if (fromWords == null) {
			return; // member is empty anyway
		}
		TIntObjectHashMap<MutableRoaringBitmap> toHierarchyWords;
		try {
			toHierarchyWords = cBitmaps[toHierarchyIdx];
		} catch (RuntimeException ex) {
			throw new RuntimeException("internal error: index error (to) hierarchy [" + toHierarchyIdx + "] facts : " + nameForStats, ex);
		}
		if (toHierarchyWords == null) {
			toHierarchyWords = cBitmaps[toHierarchyIdx] = new N_MutableBitmaps();
		}
		MutableRoaringBitmap toWords;
		try {
			toWords = toHierarchyWords.get(toMemberIdx);
		} catch (RuntimeException ex) {
			throw new RuntimeException("internal error: index error (to) member [" + toMemberIdx + "] (to) hierarchy [" + toHierarchyIdx + "] facts : " + nameForStats, ex);
		}
		if (toWords != null) {
			throw new RuntimeException("internal error: existing index for (to) member [" + toMemberIdx + "] (to) hierarchy [" + toHierarchyIdx + "] facts : " + nameForStats);
		}
		// clone gives the target its own bitmap, so bits set later on one do not appear in the
		// other.
		toWords = fromWords.clone();
		toHierarchyWords.put(toMemberIdx, toWords);
	}


	@Override
	public boolean isIndexingHierarchy(int hierarchyIdx) {
		// True when either store has a map for the hierarchy, even an empty one.
		return (hierarchyIdx < iBitmaps.length && iBitmaps[hierarchyIdx] != null) || (hierarchyIdx < cBitmaps.length && cBitmaps[hierarchyIdx] != null);
	}

	@Override
	public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
		// Layout: -1, then the length of iBitmaps. Each hierarchy follows as -1 for a null slot,
		// or as its entry count and then a member index, byte length and bytes per entry. cBitmaps
		// follows in the same form. On cancel, writing stops partway through the stream.
		out.writeInt(-1); // marker meaning the following is BITMAPBUFFER format

		out.writeInt(iBitmaps.length);
		for (int hh = 0; hh < iBitmaps.length; hh++) {
			if (context.isCancelling()) {
				return;
			}
			final TIntObjectHashMap<byte[]> hierarchy = iBitmaps[hh];
			if (hierarchy == null) {
				out.writeInt(-1);
			} else {
				out.writeInt(hierarchy.size());
				// Returning false ends the iteration on cancel. IOException is wrapped because the
				// Trove procedure cannot throw checked exceptions.
				hierarchy.forEachEntry((index, bits) -> {
					if (context.isCancelling()) {
						return false;
					}
					try {
						out.writeInt(index);
						out.writeInt(bits.length);
						out.writeBytes(bits);
						return true;
					} catch (IOException ex) {
						throw new RuntimeException(ex); // wrap because I am not able to use lambda which throws
					}
				});
			}
		}
		out.writeInt(cBitmaps.length);
		for (int hh = 0; hh < cBitmaps.length; hh++) {
			if (context.isCancelling()) {
				return;
			}
			final TIntObjectHashMap<MutableRoaringBitmap> hierarchy = cBitmaps[hh];
			if (hierarchy == null) {
				out.writeInt(-1);
			} else {
				out.writeInt(hierarchy.size());
				hierarchy.forEachEntry((index, roaring) -> {
					if (context.isCancelling()) {
						return false;
					}
					try {
						out.writeInt(index);
						// serialize run-optimizes the live mutable bitmap before writing it.
						final byte[] bits = serialize(roaring);
						out.writeInt(bits.length);
						out.writeBytes(bits);
						return true;
					} catch (IOException ex) {
						throw new RuntimeException(ex); // wrap because I am not able to use lambda which throws
					}
				});
			}
		}
	}

	@Override
	public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
		// A first int other than -1 marks the older concise layout, and it is handed back through
		// readBackInt before the concise fields are read.
		int marker = in.readInt();
		if (marker != -1) {
			in.readBackInt(marker);
			// A non-zero debug flag is followed by a length-prefixed hash, which is read only to
			// skip past it.
			final boolean isDebug = in.readInt() != 0;
			if (isDebug) {
				byte[] hash = new byte[in.readInt()];
				in.readBytes(hash);
			}
			int hierarchyCount = in.readInt();
			for (int hh = 0; hh < hierarchyCount; hh++) {
				N_SparseList hierarchy = N_SparseListBackupHelper.restore(context, in, measureGroup.getMeasureGroupName(), nameForStats);
				if (hierarchy != null) {
					// Each member's concise words are replayed range by range, setting rows from
					// startRowId up to but not including endRowId; the range 10 to 13 sets rows
					// 10, 11 and 12. getOrCreateBitmap requires hh below cBitmaps.length.
					for (int mm = 0; mm < hierarchy.getSizeMax(); mm++) {
						int[] words = hierarchy.get(mm);
						if (words != null) {
							final OlapConciseBitmapArrayGuts guts = new OlapConciseBitmapArrayGuts(words);
							final OlapConciseBitmap concise = new OlapConciseBitmap(guts);
							final OlapFactsBitmapB roaring = getOrCreateBitmap(-1, hh, mm);
							concise.apply((OlapBitmapNotStoppableCallback) (startRowId, endRowId) -> {
								for (int bb = startRowId; bb < endRowId; bb++) {
									roaring.facts_setBit(bb); // we use this method again because we could possibly already have partially loaded some bits by the outside world
								}
								return true;
							});
						}
					}
				}
			}
		} else {

			// Mirrors save: each array is replaced by one sized from the stream rather than from
			// the schema.
			int hierarchyCount = in.readInt();
			iBitmaps = new N_ImmutableBitmaps[hierarchyCount];
			for (int hh = 0; hh < hierarchyCount; hh++) {
				if (context.isCancelling()) {
					return;
				}
				int count = in.readInt();
				if (count != -1) {
					TIntObjectHashMap<byte[]> hierarchy = iBitmaps[hh] = new N_ImmutableBitmaps();
					for (int mm = 0; mm < count; mm++) {
						if (context.isCancelling()) {
							return;
						}
						int index = in.readInt();
						// The length prefix sizes the buffer that readBytes fills.
						byte[] bits = new byte[in.readInt()];
						in.readBytes(bits);
						hierarchy.put(index, bits);
					}
				}
			}
			hierarchyCount = in.readInt();
			cBitmaps = new N_MutableBitmaps[hierarchyCount];
			for (int hh = 0; hh < hierarchyCount; hh++) {
				if (context.isCancelling()) {
					return;
				}
				int count = in.readInt();
				if (count != -1) {
					TIntObjectHashMap<MutableRoaringBitmap> hierarchy = cBitmaps[hh] = new N_MutableBitmaps();
					for (int mm = 0; mm < count; mm++) {
						if (context.isCancelling()) {
							return;
						}
						int index = in.readInt();
						byte[] bits = new byte[in.readInt()];
						in.readBytes(bits);
						ByteBuffer bb = ByteBuffer.wrap(bits);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						// Each entry is read as an immutable view over its bytes and then
						// converted, so it can take more bits.
						hierarchy.put(index, (new ImmutableRoaringBitmap(bb)).toMutableRoaringBitmap());
					}
				}
			}
		}
	}

	/**
	 * Merges one mutable bitmap into the serialized bitmap of the same member and stores the
	 * re-serialized result, leaving cBitmaps untouched. When serialized bits exist, the key from
	 * RoaringBufferUtil.getOnlyKey (the high 16 bits of a row; rows 65536 to 131071 share key 1)
	 * must be absent from them, or it throws.
	 */
	public void flush(int hierarchyIdx, int memberIdx, MutableRoaringBitmap cBitmap)
	{
		N_ImmutableBitmaps hBitmaps = iBitmaps[hierarchyIdx];
		if (hBitmaps == null) {
			iBitmaps[hierarchyIdx] = hBitmaps = new N_ImmutableBitmaps();
		}
		final byte[] iBitmap = hBitmaps.get(memberIdx);
		if (iBitmap != null) {
			final ByteBuffer bb = ByteBuffer.wrap(iBitmap);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			char cKey = RoaringBufferUtil.getOnlyKey(cBitmap);
			ImmutableRoaringBitmap tBitmap = new ImmutableRoaringBitmap(bb);
			if (RoaringBufferUtil.hasKey(tBitmap, cKey)) {
				throw new RuntimeException("internal error : unexpected existing key " + cKey);
			}
			// The OR gives a new bitmap, and serialize writes it into a fresh array that replaces
			// the old one in the map.
			MutableRoaringBitmap or = BufferFastAggregation.or(tBitmap, cBitmap);
			hBitmaps.put(memberIdx, serialize(or));
		} else {
			hBitmaps.put(memberIdx, serialize(cBitmap));
		}
	}

	private byte[] serialize(MutableRoaringBitmap bitmap)
	{
		// runOptimize changes the given bitmap before its size is measured, so len matches the
		// bytes written and the array is exactly full. Little-endian order matches the readers in
		// getForRead, flush and restore.
		bitmap.runOptimize();
		int len = bitmap.serializedSizeInBytes();
		ByteBuffer bb = ByteBuffer.allocate(len);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bitmap.serialize(bb);
		return bb.array();
	}

}
