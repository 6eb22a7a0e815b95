/*
 * Converts a batch of member roaring bitmaps into compacted concise bitmaps and registers their
 * word arrays in a shared container. The costly conversion runs without any lock. Only the
 * registration block is synchronized on the container, so several tasks can convert in parallel
 * while their writes to the container happen one at a time. Along the way it also records which
 * level depths appear in the batch for each hierarchy, and registers those after the bitmaps.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.common.collection.CdPair;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.cluster.node.facts.N_FactPageConciseBitmapArrayGutsContainer;
import rallemex.iccube.common.executor.IOlapThreadPoolExecutorTask;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmap;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmapArrayGuts;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.roaringbitmap.RoaringBitmap;

public class N_StorageFactIndexCreateConcisesTask implements IOlapThreadPoolExecutorTask {

	private final OlapBuilderContext context;

	private final N_FactPageConciseBitmapArrayGutsContainer container;

	private final List<CdPair<OlapMember, RoaringBitmap>> batch;

	public N_StorageFactIndexCreateConcisesTask(OlapBuilderContext context, N_FactPageConciseBitmapArrayGutsContainer container, List<CdPair<OlapMember, RoaringBitmap>> batch) {
		this.context = context;
		this.container = container;
		this.batch = batch;
	}

	@Override
	public void execute() {
		// Keyed by the hierarchy's tuple dimensionality index, with one bit per level depth seen.
		// For example, members at depths 1 and 3 of hierarchy 2 give {2 -> {1, 3}}.
		Map<Integer, BitSet> levels = new HashMap<>();
		OlapConciseBitmap[] cBitmaps = new OlapConciseBitmap[batch.size()];
		for(int ii=0;ii<cBitmaps.length;ii++) {
			CdPair<OlapMember, RoaringBitmap> pair = batch.get(ii);
			RoaringBitmap rBitmap = pair.snd;
			OlapConciseBitmap cBitmap = new OlapConciseBitmap();
			// Every set position of the roaring bitmap is copied into the concise bitmap, and
			// compact runs before its words are read below.
			rBitmap.forEach(cBitmap::setBit);
			cBitmap.compact();
			cBitmaps[ii] = cBitmap;
			OlapMember member = pair.fst;
			OlapHierarchy memberH = member.getHierarchy();
			int hierarchyIdx = memberH.getTupleDimensionalityIndex();
			BitSet bits = levels.computeIfAbsent(hierarchyIdx, k -> new BitSet());
			bits.set(member.getLevelDepth());
		}
		// Locking on the container serializes registration across all tasks that share it.
		synchronized(container) {
			for(int ii = 0; ii < cBitmaps.length; ii++){
				OlapMember member = batch.get(ii).fst;
				// resolve-bitmap
				OlapHierarchy memberH = member.getHierarchy();
				int bHierarchyIndex = memberH.getTupleDimensionalityIndex();
				int memberIndex = member.getUniqueHierarchyMemberIndex();
				OlapConciseBitmap cBitmap = cBitmaps[ii];
				// The words are cast to array guts. A null result fails the whole task with a
				// RuntimeException that names the member.
				OlapConciseBitmapArrayGuts guts = (OlapConciseBitmapArrayGuts) cBitmap.getWords();
				if (guts == null) {
					throw new RuntimeException("internal error: unexpected missing index for " + (memberH.isBase() ? "base" : "no-base") + " member " + member.getUniqueNameX());
				}
				// The member's bitmap slot is fetched or created before its guts are registered
				// under the same hierarchy and member index.
				container.getOrCreateBitmap(-1, bHierarchyIndex, memberIndex);
				container.register(bHierarchyIndex, memberIndex, guts);
			}
			// Levels are registered only after every member of the batch, still inside the lock.
			for(Map.Entry<Integer, BitSet> entry : levels.entrySet()) {
				container.registerIndexingLevels(entry.getKey(), entry.getValue());
			}
		}
	}

}
