/*
 * Wraps a statement execution context for building fast crossjoins, forwarding cancellation,
 * request properties and non-empty crossjoin settings to it. The init, initReduce and reduce
 * operations are routed to the request's local cluster along with the session, statement and this
 * context's own cluster refs. Before either init call, the cluster-side context is created at most
 * once, guarded by synchronizing on the ref. Parallelism and thread count are fixed at
 * construction, and a reducer ForkJoinPool is created lazily on first request, with its shutdown
 * registered on the statement.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.collection.CdPair;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef_;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef_;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;
import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;

import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Used to pass information about the evaluation context for the fast crossjoin construction
 */
public class OlapFastCrossjoinContext implements IOlapCancellingContext, IOlapFastCrossjoinContext {
	/**
	 * When non-null, replaces the statement's parallel setting for every context constructed
	 * afterwards; it is read only in the constructor.
	 */
	@Nullable
	public static Boolean TEST_CJ_PARALLEL_ACTIVATED = null;
	/**
	 * When non-null, replaces the statement's thread count for contexts constructed afterwards,
	 * for example 4 gives threadCount 4 whatever the statement says.
	 */
	@Nullable
	public static Integer TEST_N_THREADS = null;

	/**
	 * Built with this context during field initialization, so each instance has its own ref; it
	 * also serves as the lock for createClusterContext.
	 */
	private final S_FastCrossjoinContextRef clusterContextRef = new S_FastCrossjoinContextRef(this);
	private final OlapMdxStatementExecutionContext sContext;
	private final IOlapEvaluationExceptionContext eContext;
	private final S_NonEmptyBehavior nonEmptyBehavior;
	private final boolean parallelProcessing;
	private final int threadCount;
	/**
	 * Volatile so that a stop set by one thread is seen by others polling isStopCalculating
	 * without locking.
	 */
	private volatile boolean stopCalculating;
	/**
	 * Stays null if createPool returns null.
	 */
	@Nullable
	private ForkJoinPool mtPool;
	/**
	 * Tracked apart from mtPool so that a null pool is not rebuilt on every call.
	 */
	private boolean mtPoolCreated;

	public OlapFastCrossjoinContext(OlapMdxStatementExecutionContext sContext, IOlapEvaluationExceptionContext eContext, S_NonEmptyBehavior nonEmptyBehavior) {
		this.sContext = sContext;
		this.eContext = eContext;
		this.nonEmptyBehavior = nonEmptyBehavior;

		parallelProcessing = TEST_CJ_PARALLEL_ACTIVATED == null ? sContext.isNeCjParallelActivated() : TEST_CJ_PARALLEL_ACTIVATED;
		// getNeCjThreadCount reads sContext, so this line must stay after the assignment of
		// sContext above.
		threadCount = TEST_N_THREADS == null ? getNeCjThreadCount() : TEST_N_THREADS;
	}

	public OlapProperties getRequestProperties() {
		return sContext.getRequestProperties();
	}

	@Override
	public boolean isCancelling() {
		return sContext.isCancelling();
	}

	public boolean isForTidyEvaluation() {
		return sContext.isForTidyEvaluation();
	}

	@Override
	public void assertNotCancelling(String message) {
		sContext.assertNotCancelling(message);
	}

	@Override
	public void registerHousekeeper(MdxHousekeeper housekeeper) {
		sContext.registerHousekeeper(housekeeper);
	}

	/**
	 * The new instance shares statement, error context and non-empty behavior but gets a fresh
	 * cluster ref, stop flag and pool, and re-reads the static overrides.
	 */
	public OlapFastCrossjoinContext newInstanceForCrossjoinIterator() {
		return new OlapFastCrossjoinContext(sContext, eContext, nonEmptyBehavior);
	}

	public String __debug() {
		return "";
	}

	public S_FastCrossjoinContextRef getClusterContextRef() {
		return clusterContextRef;
	}

	/**
	 * @return statement context
	 */
	public OlapMdxStatementExecutionContext getStatementContext() {
		return sContext;
	}

	public int getInternalTupleListCountCJ() {
		// A GF error context supplies its own count; any other error context falls back to the
		// statement's value.
		if (eContext instanceof GFContext gContext) {
			return gContext.getInternalTupleListCountCJ();
		}
		return sContext.getInternalTupleListCountCJ();
	}

	public IOlapEvaluationExceptionContext getErrorContext() {
		return eContext;
	}

	public OlapTupleDimensionalityCache getTupleDimensionalityCache() {
		return sContext.getTupleDimensionalityCache();
	}

	@Nullable
	public OlapInstrExecListener getInstrExecListener() {
		return sContext.getInstrExecListener();
	}

	public void logOnCompleted(Logger logger) {
	}

	/**
	 * Each inner tuple list is wrapped as an S_FactTuplesDef, keeping the list order, before being
	 * handed to the cluster with the crossjoin dimensionality.
	 */
	public List<CjBitmapHelper.CjBitmap> fastcrossjoin_init(List<List<OlapTuple>> tuples, OlapTupleDimensionality cjTupleDimensionality) {
		// Must run before the cluster call so that the cluster-side context exists for this ref.
		createClusterContext();

		List<S_FactTuplesDef> clusterTuples = tuples.stream().map(OlapFastCrossjoinContext::tranform).collect(Collectors.toList());

		OlapMdxStatementExecutionContext sContext = getStatementContext();
		S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
		S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
		OlapEngineRequestContext requestContext = sContext.getRequestContext();
		M_LocalCluster cluster = requestContext.getCluster();
		return cluster.fastcrossjoin_init(sessionContextRef, mdxStatementContextRef, clusterContextRef, nonEmptyBehavior, cjTupleDimensionality, clusterTuples);
	}

	public void fastcrossjoin_initReduce(CjBitmapHelper.CjBitmap isNotEmpty, int tupleListindex, int start, int end) {
		// Same one-time creation as in fastcrossjoin_init, so either init call may come first.
		createClusterContext();

		OlapMdxStatementExecutionContext sContext = getStatementContext();
		S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
		S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
		OlapEngineRequestContext requestContext = sContext.getRequestContext();
		M_LocalCluster cluster = requestContext.getCluster();
		cluster.fastcrossjoin_initReduce(sessionContextRef, mdxStatementContextRef, clusterContextRef, nonEmptyBehavior, isNotEmpty, tupleListindex, start, end);
	}

	/**
	 * Unlike the two init methods, this one does not call createClusterContext itself.
	 */
	public CdPair<List<CjBitmapHelper.CjTupleListReducer>, Integer> fastcrossjoin_reduce(int tupleListindex, List<CjBitmapHelper.CjTupleListReducer> tuplesReducer, OlapTuple filterMembers) {
		// A calculated or All filter tuple returns the given reducers unchanged with a count of 0,
		// without contacting the cluster.
		if (filterMembers.isCalculated() || filterMembers.isAll()) {
			return new CdPair<>(tuplesReducer, 0);
		}
		OlapMdxStatementExecutionContext sContext = getStatementContext();
		S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
		S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
		OlapEngineRequestContext requestContext = sContext.getRequestContext();
		M_LocalCluster cluster = requestContext.getCluster();
		S_FactTupleDef_ s_filterMembers = new S_FactTupleDef_(filterMembers);
		return cluster.fastcrossjoin_reduce(sessionContextRef, mdxStatementContextRef, clusterContextRef, nonEmptyBehavior, tupleListindex, tuplesReducer,
				s_filterMembers);
	}

	private static S_FactTuplesDef tranform(List<? extends S_FactTupleDef> tuples) {
		return new S_FactTuplesDef_(tuples);
	}

	private void createClusterContext() {
		// Holding the ref's monitor makes the isCreated check and the creation one step, so
		// concurrent callers sharing this context do not both request creation.
		synchronized (clusterContextRef) {
			if (clusterContextRef.isCreated()) {
				return;
			}

			OlapMdxStatementExecutionContext sContext = getStatementContext();
			S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
			S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
			OlapEngineRequestContext requestContext = sContext.getRequestContext();
			M_LocalCluster cluster = requestContext.getCluster();
			cluster.createFastCrossjoinContext(sessionContextRef, new S_FastCrossjoinContextInitData(mdxStatementContextRef, clusterContextRef));
		}
	}

	public OlapDimensionality toDimensionality(OlapTupleDimensionality iterTupleDimensionality) {
		return getStatementContext().getSchema().toDimensionality(iterTupleDimensionality);
	}

	public boolean isNonEmptyZero() {
		return nonEmptyBehavior.isZero();
	}

	public boolean hasNonEmpty() {
		// A transparent behavior is rejected as an internal error instead of being answered;
		// otherwise the result is true only when the behavior has at least one node.
		if (nonEmptyBehavior.isTransparent()) {
			throw new RuntimeException("internal error: crossjoin w/ transparent non-empty behavior!");
		}
		return !nonEmptyBehavior.getNodes().isEmpty();
	}

	public String logNonEmptyBehavior() {
		return nonEmptyBehavior.toString();
	}

	@Override
	public int getNeCjThreadCount() {
		return sContext.getNeCjThreadCount();
	}

	@Override
	public int getNeCjMaxBatchCount() {
		return sContext.getNeCjMaxBatchCount();
	}

	@Override
	public int getNeCjBatchSize() {
		return sContext.getNeCjBatchSize();
	}

	@Override
	public int getNeCjMaxPrefetchedTuples() {
		return sContext.getNeCjMaxPrefetchedTuples();
	}

	@Override
	public int getNeCjMaxPrefetchedQueueSize() {
		return sContext.getNeCjMaxPrefetchedQueueSize();
	}

	@Override
	public void setStopCalculating() {
		stopCalculating = true;
	}

	public boolean isStopCalculating() {
		return stopCalculating;
	}

	@Nullable
	@Override
	public synchronized ForkJoinPool getReducerMTPool() {
		if (!mtPoolCreated) {
			mtPoolCreated = true;
			mtPool = createPool(threadCount, parallelProcessing);
			// The common pool is shared across the JVM and must not be shut down, so only a
			// dedicated pool gets a shutdownNow housekeeper on the statement.
			if (mtPool != null && mtPool != ForkJoinPool.commonPool()) {
				ForkJoinPool pool = mtPool;
				sContext.registerHousekeeper(pool::shutdownNow);
			}
		}
		return mtPool;
	}
}
