/*
 * Splits a shared member-to-bitmap map into concise-conversion tasks of at most 100 entries each.
 * init starts an iterator over the map's entries. Each call to next resumes that iterator, fills a
 * fresh batch and wraps it in a task that uses the single shared container. done drops the
 * iterator. init must run before next, because next reads the iterator without a null check.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.common.collection.CdPair;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.cluster.node.facts.N_FactPageConciseBitmapArrayGutsContainer;
import rallemex.iccube.common.executor.IOlapThreadPoolExecutorTask;
import rallemex.iccube.common.executor.IOlapThreadPoolExecutorTaskFactory;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.RoaringBitmap;

public class N_StorageFactIndexCreateConcisesTaskFactory implements IOlapThreadPoolExecutorTaskFactory {

	private final OlapBuilderContext context;

	private final Map<OlapMember, RoaringBitmap> gBitmaps;

	private final N_FactPageConciseBitmapArrayGutsContainer container;

	/**
	 * The iterator's position carries over from one next call to the next; init sets it and done
	 * clears it.
	 */
	private Iterator<Map.Entry<OlapMember, RoaringBitmap>> bitmaps;

	/**
	 * The batch being filled. It is null between calls, so every task gets its own list.
	 */
	private List<CdPair<OlapMember, RoaringBitmap>> batch;

	public N_StorageFactIndexCreateConcisesTaskFactory(OlapBuilderContext context, Map<OlapMember, RoaringBitmap> gBitmaps, N_FactPageConciseBitmapArrayGutsContainer container) {
		this.context = context;
		this.gBitmaps = gBitmaps;
		this.container = container;
	}

	@Override
	public OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy() {
		return OlapThreadPoolExecutorTaskSchedulingPolicy.NONE;
	}

	@Override
	public void init() {
		bitmaps = gBitmaps.entrySet().iterator();
		batch = null;
	}

	@Override
	public @Nullable IOlapThreadPoolExecutorTask next() {
		// Example: 250 entries give batches of 100, 100 and 50, and then null.
		while(bitmaps.hasNext()) {
			Map.Entry<OlapMember, RoaringBitmap> entry = bitmaps.next();
			OlapMember member = entry.getKey();
			RoaringBitmap memberB = entry.getValue();
			if(batch == null){
				batch = new ArrayList<>();
			}
			batch.add(new CdPair<>(member, memberB));
			if(batch.size() >= 100) {
				break;
			}
		}
		// The batch stays null only when the iterator was already exhausted on entry, so an empty
		// or used-up map yields null.
		if(batch != null){
			N_StorageFactIndexCreateConcisesTask task = new N_StorageFactIndexCreateConcisesTask(context, container, batch);
			// Resetting the field makes the next call start a new list instead of appending to the
			// one now owned by the task.
			batch = null;
			return task;
		}
		return null;
	}

	@Override
	public void done() {
		bitmaps = null;
	}

}
