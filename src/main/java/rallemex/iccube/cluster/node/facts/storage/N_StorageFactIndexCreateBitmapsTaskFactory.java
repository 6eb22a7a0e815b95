/*
 * Hands out bitmap-building tasks for a single base hierarchy, one task for each batch that the
 * decompressor yields. The executor calls init, which opens the decompressor. Each later call to
 * next pulls one batch and copies its fields into a new task. done closes the decompressor. The
 * same context, bitmap map and hierarchy are given to every task. The factory reports the NONE
 * scheduling policy.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.iccube.common.executor.IOlapThreadPoolExecutorTask;
import rallemex.iccube.common.executor.IOlapThreadPoolExecutorTaskFactory;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.RoaringBitmap;

public class N_StorageFactIndexCreateBitmapsTaskFactory implements IOlapThreadPoolExecutorTaskFactory {

	private final OlapBuilderContext context;

	/**
	 * This same map instance is passed to every task built by next, so all tasks for this
	 * hierarchy share it.
	 */
	private final Map<OlapMember, RoaringBitmap> gBitmaps;

	private final OlapHierarchy hierarchy;

	private final N_StorageFactIndexDecompressor decompressor;

	public N_StorageFactIndexCreateBitmapsTaskFactory(OlapBuilderContext context, Map<OlapMember, RoaringBitmap> gBitmaps, OlapHierarchy hierarchy, N_StorageFactIndexDecompressor decompressor) {
		this.context = context;
		this.gBitmaps = gBitmaps;
		this.hierarchy = hierarchy;
		// Only base hierarchies are accepted. A non-base one makes construction fail with a
		// RuntimeException before the decompressor is stored.
		if(!hierarchy.isBase()) {
			throw new RuntimeException("internal error: unexpected no-base hierarchy " + hierarchy.getUniqueNameX());
		}
		this.decompressor = decompressor;
	}

	@Override
	public OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy() {
		return OlapThreadPoolExecutorTaskSchedulingPolicy.NONE;
	}

	@Override
	public void init() {
		decompressor.init();
	}

	@Override
	public @Nullable IOlapThreadPoolExecutorTask next() {
		// A null batch means the decompressor has hit its footer or is already closed, and that
		// ends task creation.
		N_StorageFactIndexDecompressor.Batch batch = decompressor.next();
		if(batch == null) {
			return null;
		}
		int rowOffset = batch.rowOffset;
		OlapBuilderDataViewLinksType linkType = batch.linkType;
		int levelDepth = batch.levelDepth;
		int[] memberIndices = batch.memberIndices;
		int[][] memberIndicesA = batch.memberIndicesA;
		// The row offset places this batch's rows after those of every earlier batch from the same
		// file.
		return new N_StorageFactIndexCreateBitmapsTask(context, gBitmaps, hierarchy, rowOffset, linkType, levelDepth, memberIndices, memberIndicesA);
	}

	@Override
	public void done() {
		decompressor.done();
	}

}
