/*
 * Keeps, for each hierarchy slot, an in-memory sparse list that maps a member index to that
 * member's concise bitmap word array. Builders fetch or create per-member bitmaps through
 * getOrCreateBitmap or getOrCreateBitmapMT and store words back through register. Queries read
 * them through getForRead. onLoadCompleted compacts each list and may swap in an optimized one.
 * The bitmaps array is the shared state: when a sparse list set throws
 * N_SparseListMutatedException, the replacement list it carries is written back into the slot.
 * Registered roaring maps let the builder cross-check bit contents and compare serialized sizes.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.collection.CdPair;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.node.facts.sparse.N_PaginatedSparseList;
import rallemex.iccube.cluster.node.facts.sparse.N_SparseList;
import rallemex.iccube.cluster.node.facts.sparse.N_SparseListBackupHelper;
import rallemex.iccube.cluster.node.facts.sparse.N_SparseListMutatedException;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmapArrayGuts;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapB;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapZero;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.RoaringBitmap;

public class N_FactPageConciseBitmapArrayGutsContainer extends N_FactPageConciseBitmapGutsContainer<OlapConciseBitmapArrayGuts> {
// ------------------------------------------------------------------------------------------------------------------ STATIC SHALLOW SIZE OF
private static long _SHALLOW_SIZE_OF = -1l;
// ------------------------------------------------------------------------------------------------------------------ EO STATIC SHALLOW SIZE OF
private final ReentrantLock  bitmapsLOCK = new ReentrantLock();
/**
 * Indexed by tuple dimensionality index. A null slot means this partition holds no facts for that
 * hierarchy, which getForRead and isIndexingHierarchy rely on.
 */
private N_SparseList[]       bitmaps;
/**
 * Filled only by registerRoaringBitmaps and read only by the cross-check in
 * serializedSizeOf(OlapBuilderContext); nothing here removes entries.
 */
private List<Map<OlapMember, RoaringBitmap>> roarings = new ArrayList<>();

public N_FactPageConciseBitmapArrayGutsContainer(S_SchemaDef schemaDef, N_MeasureGroup measureGroup, String nameForStats) {
	super(schemaDef, measureGroup, nameForStats);
	// Slots start null and get a list lazily, the first time a member of that hierarchy needs a
	// bitmap.
	bitmaps = new N_SparseList[schemaDef.getIndexingHierarchyArraySize()];
	}

@Override public void cleanupResources(OlapFileCleaner c) {}

@Override public OlapConciseBitmapArrayGuts createGuts() { return new OlapConciseBitmapArrayGuts(); }

@Override public boolean isIndexInFiles() { return false; }

/**
 * Sums the stored-entry count of every non-null list, so hierarchies with no list add zero.
 */
@Override public int getBitmapCount() {
	int count = 0;
	for (int hierarchyIdx = 0; hierarchyIdx < bitmaps.length; hierarchyIdx++) {
		N_SparseList hierarchy = bitmaps[hierarchyIdx];
		if (hierarchy != null) {
			count += hierarchy.getSize();
			}
		}
	return count;
	}

@Override public long getBitmapsFilesSize() { return 0; }
@Override public long getBitmapsFilesLostSize() { return 0; }

@Override public long sizeOf() {
	long size =  _SHALLOW_SIZE_OF != -1l ? _SHALLOW_SIZE_OF : (_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
	size += CdRamUsageEstimator.shallowSizeOf(bitmaps);
	for (int hierarchyIdx = 0; hierarchyIdx < bitmaps.length; hierarchyIdx++) {
		N_SparseList hierarchy = bitmaps[hierarchyIdx];
		if (hierarchy != null) {
			size += hierarchy.sizeOf();
			}
		}
	return size;
	}

@Override public long serializedSizeOf() {
	long size =  0l;
	for (int hierarchyIdx = 0; hierarchyIdx < bitmaps.length; hierarchyIdx++) {
		N_SparseList hierarchy = bitmaps[hierarchyIdx];
		if (hierarchy != null) {
			size += hierarchy.serializedSizeOf();
			}
		}
	return size;
	}

/**
 * Walks every member slot up to getSizeMax and wraps each non-null word array as a read-only
 * bitmap. It stops at the first callback that returns false and then returns false itself.
 */
@Override public boolean dumpIndex(OlapSchemaDumpIndexCallback callback) {
	String path  = measureGroup.getCubeName() + "/" + measureGroup.getMeasureGroupName() + "/" + nameForStats;
	boolean dump = true;
	for (int hierarchyIdx = 0; dump && hierarchyIdx < bitmaps.length; hierarchyIdx++) {
		N_SparseList hierarchy = bitmaps[hierarchyIdx];
		if (hierarchy != null) {
			for (int memberIdx = 0; dump && memberIdx < hierarchy.getSizeMax(); memberIdx++) {
				int[] mBitmap = hierarchy.get(memberIdx);
				if (mBitmap != null) {
					OlapFactsBitmap bits = facts_createBitmapReadOnly(new OlapConciseBitmapArrayGuts(mBitmap));
					if (!callback.onIndex(path, hierarchyIdx, bits)) { dump = false; }
					}
				}
			}
		}
	return dump;
	}

@Override public void onLoadCompleted(N_CancellingContext context) {
	for (int hierarchyIdx = 0; hierarchyIdx < bitmaps.length; hierarchyIdx++) {
		// Cancellation is checked before each hierarchy, so hierarchies not yet reached keep their
		// uncompacted, unoptimized lists.
		if (context.isCancelling()) {
			break;
			}
		N_SparseList hierarchy = bitmaps[hierarchyIdx];
		if (hierarchy != null) {
			hierarchy.compact(context,false);
			N_SparseList optimized = hierarchy.optimize(context, measureGroup.getMeasureGroupName(), nameForStats);
			// optimize may return null or the same list; only a different, non-null result
			// replaces the slot.
			if (optimized != null && optimized != hierarchy) {
				bitmaps[hierarchyIdx] = optimized;
				}
			}
		}
	}

/**
 * Trims each member's word array and writes it back. If the write makes the list switch to a new
 * instance, the loop carries on over the new list for the remaining members and stores it in the
 * slot.
 */
@Override public void compact() {
	for (int hierarchyIdx = 0; hierarchyIdx < bitmaps.length; hierarchyIdx++) {
		N_SparseList hierarchy = bitmaps[hierarchyIdx];
		if (hierarchy != null) {
			for (int memberIdx = 0; memberIdx < hierarchy.getSizeMax(); memberIdx++) {
				int[] mBitmap = hierarchy.get(memberIdx);
				if (mBitmap != null) {
					OlapConciseBitmapArrayGuts mGuts = new OlapConciseBitmapArrayGuts(mBitmap);
					mGuts.trimToSize();
					try { hierarchy.set(memberIdx, mGuts.words()); }
					catch (N_SparseListMutatedException ex) {
						hierarchy = ex.getTo();
						bitmaps[hierarchyIdx] = hierarchy;
						}
					}
				}
			}
		}
	}

@Override public void onDimensionChanged(N_BuildSchemaContext context, N_MeasureGroup measureGroup, S_SchemaDef schemaDef) {
	// The array only ever grows here, so existing hierarchy indexes keep their lists.
	if (schemaDef.getIndexingHierarchyArraySize() > bitmaps.length) {
		bitmaps = Arrays.copyOf(bitmaps, schemaDef.getIndexingHierarchyArraySize());
		}
	for (int i = 0, len = schemaDef.getIndexingHierarchyArraySize(); i < len; i++) {
		S_HierarchyDef hierarchy = schemaDef.lookupHierarchy(i);
		if (hierarchy != null) {
			int hierarchyIdx = hierarchy.getTupleDimensionalityIndex();
			// A hierarchy whose tuple index is beyond the array has no list to resize.
			if (hierarchyIdx < bitmaps.length) {
				N_SparseList hierarchyBitmaps = bitmaps[hierarchyIdx];
				int newLen                    = hierarchy.getMemberIndexArrayLength();
				// Only existing lists are resized, because a list created later already reads the
				// current member index array length. For example, a list with sizeMax 100 and a
				// new length of 150 is replaced by updateMaxSize(150).
				if ((hierarchyBitmaps != null) && (hierarchyBitmaps.getSizeMax() < newLen)) {
					bitmaps[hierarchyIdx] = hierarchyBitmaps.updateMaxSize(newLen);
					Logger logger = context.loggers().builderIncrLoad();
					if (logger.isDebugEnabled()) {
						logger.debug(
								"[builder] on-dimension-changed [array] [measures:" + measureGroup.getName() + " - " +
								measureGroup.getMeasureGroupName() + "] [partition:" + nameForStats + "] [hierarchy:" +
								hierarchy.getName() + "] [idx:" + hierarchy.getTupleDimensionalityIndex() + "] [" +
								System.identityHashCode(hierarchy) + "] [from:" + hierarchyBitmaps.getSizeMax() +
								"] [to:" + newLen + "]");
						}
					}
				}
			}
		}
	}

/**
 * Returns null when the hierarchy index is beyond the array, the list is missing, the member index
 * is outside 0 to sizeMax-1, or the slot is empty. Unlike getForRead, it never returns the zero
 * bitmap.
 */
@Override @Nullable public OlapConciseBitmapArrayGuts getGutsForStats(int hierarchyIdx, int memberIndex) {
	N_SparseList hierarchyWords = hierarchyIdx >= bitmaps.length ? null : bitmaps[hierarchyIdx];
	if (hierarchyWords == null) { return null; }
	if (memberIndex < 0 || memberIndex >= hierarchyWords.getSizeMax()) { return null; }
	int[] guts = hierarchyWords.get(memberIndex);
	if (guts == null) { return null; }
	return new OlapConciseBitmapArrayGuts(guts);
	}

/**
 * Separates two cases: null means the hierarchy is not indexed in this partition, while
 * OlapFactsBitmapZero means it is indexed but this member has no facts.
 */
@Override @Nullable public OlapFactsBitmap getForRead(int hierarchyIdx, int memberIdx) {
	N_SparseList hierarchyWords = hierarchyIdx >= bitmaps.length ? null : bitmaps[hierarchyIdx];
	if (hierarchyWords == null) {
		// A hierarchy with no list of its own still answers zero rather than null when its base
		// hierarchy has a list in this partition.
		Integer baseIndex = schemaDef.getBaseHierarchyIndex(hierarchyIdx);
		if (baseIndex != null && bitmaps[baseIndex] != null) {
			// indicate null member : no facts for this member in this partition, but
			// this partition has facts for the base hierarchy of this hierarchy
			return OlapFactsBitmapZero.INSTANCE;
			}
		return null;
		}
	int[] words = hierarchyWords.get(memberIdx);
	if (words != null) {
		return facts_createBitmapReadOnly(new OlapConciseBitmapArrayGuts(words));
		}
	else {
		// indicate null member : no facts for this member in this partition
		return OlapFactsBitmapZero.INSTANCE;
		}
	}
// ------------------------------------------------------------------------------------------------------------------ register
@Override public OlapFactsBitmapB getOrCreateBitmap(int tupleIndex, int hierarchyIdx, int memberIdx) {
	N_SparseList hierarchyWords = bitmaps[hierarchyIdx];
	boolean hierarchyWordsCreated = false;
	if (hierarchyWords == null) {
		hierarchyWords = createArrayOfWords(hierarchyIdx);
		hierarchyWordsCreated = true;
		}
	int[] words;
	try {
		words = hierarchyWords.get(memberIdx);
		}
	catch (ArrayIndexOutOfBoundsException ex) {
		throw onGetOrCreateBitmapArrayIndexOutOfBoundsException(
				ex,hierarchyWords.getSizeMax(),hierarchyWordsCreated,
				tupleIndex,hierarchyIdx,memberIdx
				);
		}
	OlapConciseBitmapArrayGuts guts;
	if (words != null) {
		guts = new OlapConciseBitmapArrayGuts(words);
		}
	else {
		guts = null;
		}
	return facts_createBitmapForBuilder(this, hierarchyIdx, memberIdx, guts);
	}

private N_SparseList createArrayOfWords(int hierarchyIdx) {
	// Creates new concise array guts and assign it to partition internal array.
	int len = schemaDef.getHierarchy(hierarchyIdx).getMemberIndexArrayLength();
	// Sized from the schema's current member index array length, which onDimensionChanged later
	// extends through updateMaxSize.
	N_SparseList words = new N_PaginatedSparseList(len,10);
	bitmaps[hierarchyIdx] = words;
	return words;
	}

/**
 * Same as getOrCreateBitmap, except that a missing list is created under bitmapsLOCK so concurrent
 * builders end up sharing one list.
 */
@Override public OlapFactsBitmapB getOrCreateBitmapMT(int tupleIndex, int hierarchyIdx, int memberIdx) {
	N_SparseList hierarchyWords = bitmaps[hierarchyIdx];
	boolean hierarchyWordsCreated = false;
	if (hierarchyWords == null) {
		CdPair<N_SparseList,Boolean> createdWords = createArrayOfWordsMT(hierarchyIdx);
		hierarchyWords = createdWords.fst;
		hierarchyWordsCreated = createdWords.snd;
		}
	int[] words;
	try {
		words = hierarchyWords.get(memberIdx);
		}
	catch (ArrayIndexOutOfBoundsException ex) {
		throw onGetOrCreateBitmapArrayIndexOutOfBoundsException(
				ex,hierarchyWords.getSizeMax(),hierarchyWordsCreated,
				tupleIndex,hierarchyIdx,memberIdx
				);
		}
	OlapConciseBitmapArrayGuts guts;
	if (words != null) {
		guts = new OlapConciseBitmapArrayGuts(words);
		}
	else {
		guts = null;
		}
	return facts_createBitmapForBuilder(this, hierarchyIdx, memberIdx, guts);
	}

private CdPair<N_SparseList,Boolean> createArrayOfWordsMT(int hierarchyIdx) {
	// Creates new concise array guts and assign it to partition internal array.
	// Note : creation is guarded by bitmapsLOCK
	bitmapsLOCK.lock();
	try {
		// The slot is read again inside the lock. When two threads both saw null, the second finds
		// the first thread's list, and only the creator gets true in the returned pair.
		N_SparseList hierarchyWords = bitmaps[hierarchyIdx];
		if (hierarchyWords != null) {
			return new CdPair<>(hierarchyWords, false);
			}
		int len = schemaDef.getHierarchy(hierarchyIdx).getMemberIndexArrayLength();
		N_SparseList words = new N_PaginatedSparseList(len,10);
		bitmaps[hierarchyIdx] = words;
		return new CdPair<>(words, true);
		}
	finally {
		bitmapsLOCK.unlock();
		}
	}

/**
 * Expects the hierarchy's list to exist already, as getOrCreateBitmap or getOrCreateBitmapMT
 * creates it; the member's words are replaced by the guts' current array.
 */
@Override public void register(int hierarchyIdx, int memberIdx, OlapConciseBitmapArrayGuts guts) {
	N_SparseList hierarchy = bitmaps[hierarchyIdx];
	int[] bitmap           = guts.words();
	try { hierarchy.set(memberIdx, bitmap); }
	catch (N_SparseListMutatedException ex) {
		bitmaps[hierarchyIdx] = ex.getTo();
		}
	}
// ------------------------------------------------------------------------------------------------------------------ ops
@Override public void duplicate(
		int fromHierarchyIdx, int fromMemberIdx,
		int toHierarchyIdx, int toMemberIdx
		) {
	// Copies one member's bitmap to another hierarchy and member slot. It returns silently when
	// the source hierarchy or member has none, creates the target list when missing, and fails
	// when the target already holds a bitmap. Index failures are rethrown with messages naming the
	// indexes and the partition.
	N_SparseList fromHierarchyWords;
	try { fromHierarchyWords = bitmaps[fromHierarchyIdx]; }
	catch (RuntimeException ex) {
		throw new RuntimeException(
				"internal error: index error (from) hierarchy [" + fromHierarchyIdx + "] facts : " + nameForStats, ex);
		}
	if (fromHierarchyWords == null) { return; }
	int[] fromWords;
	try { fromWords = fromHierarchyWords.get(fromMemberIdx); }
	catch (RuntimeException ex) {
		throw new RuntimeException(
				"internal error: index error (from) member [" + fromMemberIdx + "] (from) hierarchy [" + fromHierarchyIdx +
				"] facts : " + nameForStats, ex
				);
		}
	if (fromWords == null) { return; }
	N_SparseList toHierarchyWords;
	try { toHierarchyWords = bitmaps[toHierarchyIdx]; }
	catch (RuntimeException ex) {
		throw new RuntimeException(
				"internal error: index error (to) hierarchy [" + toHierarchyIdx + "] facts : " + nameForStats, ex);
		}
	if (toHierarchyWords == null) {
		toHierarchyWords = createArrayOfWords(toHierarchyIdx);
		}
	int[] toWords;
	try { toWords = toHierarchyWords.get(toMemberIdx); }
	catch (RuntimeException ex) {
		throw new RuntimeException(
				"internal error: index error (to) member [" + toMemberIdx + "] (to) hierarchy [" + toHierarchyIdx +
				"] facts : " + nameForStats, ex
				);
		}
	if (toWords != null) {
		throw new RuntimeException(
				"internal error: existing index for (to) member [" + toMemberIdx + "] (to) hierarchy [" + toHierarchyIdx +
				"] facts : " + nameForStats
				);
		}
	// The copy gives the target its own array, so later in-place changes to one member's words do
	// not show up in the other.
	toWords = Arrays.copyOf(fromWords, fromWords.length);
	try { toHierarchyWords.set(toMemberIdx, toWords); }
	catch (N_SparseListMutatedException ex) {
		bitmaps[toHierarchyIdx] = ex.getTo();
		}
	}

@Override public boolean isIndexingHierarchy(int hierarchyIdx) {
	// True only for an in-range slot that already has a list.
	return hierarchyIdx < bitmaps.length && bitmaps[hierarchyIdx] != null;
	}
// ------------------------------------------------------------------------------------------------------------------ SAVE/RESTORE
@Override public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
	if (context.isCancelling()) { return; }
	// The leading 0 is the flag that restore reads; a zero tells it that no hash follows. Then
	// come the hierarchy count and each slot in index order.
	out.writeInt(0);
	out.writeInt(bitmaps.length);
	for (int hierarchyIdx = 0; hierarchyIdx < bitmaps.length; hierarchyIdx++) {
		N_SparseListBackupHelper.save(context, out, bitmaps[hierarchyIdx]);
		}
	}

@Override public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
	if (context.isCancelling()) { return; }
	// A nonzero flag means a length-prefixed hash follows; it is read only to move past it.
	boolean isDebug = in.readInt() != 0;
	if (isDebug) {
		byte[] hash = new byte[in.readInt()];
		in.readBytes(hash);
		}
	int hierarchyCount = in.readInt();
	// The array is sized from the stream's count, not from the schema.
	bitmaps = new N_SparseList[hierarchyCount];
	for (int hierarchyIdx = 0; hierarchyIdx < bitmaps.length; hierarchyIdx++) {
		bitmaps[hierarchyIdx] = N_SparseListBackupHelper.restore(context, in,
				measureGroup.getMeasureGroupName(), nameForStats);
		}
	}
// ------------------------------------------------------------------------------------------------------------------ roaring
public void registerRoaringBitmaps(Map<OlapMember, RoaringBitmap> bitmaps) {
	roarings.add(bitmaps);
	}

/**
 * Builder cross-check: the total concise bitmap count must equal the total number of roaring
 * entries. Each roaring member is then looked up by its hierarchy's tuple index and unique member
 * index and compared. Finally, concise and roaring serialized sizes are logged side by side at
 * error level.
 */
public void serializedSizeOf(OlapBuilderContext context) {
	int cc = getBitmapCount();
	int rc = 0;
	for (Map<OlapMember, RoaringBitmap> bitmaps : roarings) {
		rc += bitmaps.size();
		}
	if (cc!=rc) throw new RuntimeException("OUCH : "+nameForStats+" "+cc+" vs. "+rc);
	for (Map<OlapMember, RoaringBitmap> bitmaps : roarings) {
		for (Map.Entry<OlapMember, RoaringBitmap> entry : bitmaps.entrySet()) {
			OlapMember       m = entry.getKey();
			RoaringBitmap    r = entry.getValue();
			int hi = m.getHierarchy().getTupleDimensionalityIndex();
			int mi = m.getUniqueHierarchyMemberIndex();
			OlapFactsBitmap  c = getForRead(hi,mi);
			assertEquals(m,r,c);
			}
		}
	long cs = serializedSizeOf();
	long rs = 0L;
	for (Map<OlapMember, RoaringBitmap> bitmaps : roarings) {
		for (RoaringBitmap bitmap : bitmaps.values()) {
			rs += bitmap.serializedSizeInBytes();
			}
		}
	OlapLoggers.BUILDER.error(String.format("[bitmaps] %s %s concise:%s roaring:%s",
			nameForStats,
			CdStringUtils.formatNice(cc),
			CdSizeUtils.format(cs),
			CdSizeUtils.format(rs)
			));
	}

/**
 * First checks that the concise bitmap exists and has the same cardinality, then checks that every
 * roaring bit is set in it. Equal counts plus this subset test mean equal sets: roaring {3,7}
 * against concise {3,8} passes the count test, then fails at bit 7.
 */
private void assertEquals(final OlapMember m, final RoaringBitmap r, @Nullable final OlapFactsBitmap c) {
	if (c==null) {
		throw new RuntimeException("OUCH : missing concise bitmap for member "+m.getUniqueNameX());
		}
	int rc = r.getCardinality();
	long cc = c.cardinality();
	if (rc != cc) {
		throw new RuntimeException("OUCH : bitmap mismatch for member "+m.getUniqueNameX()+
				" "+rc+" vs. "+cc);
		}
	r.forEach( (int i) -> {
		if (!c.getBit(i)) {
			throw new RuntimeException("OUCH : bitmap mismatch for member "+m.getUniqueNameX()+
					" "+i);
			}
		} );
	}
// ------------------------------------------------------------------------------------------------------------------ EO roaring
}
