/*
 * Holds the node-side state of one cube's measure group and dispatches work to a regular or
 * partitioned subclass, chosen by the static factory from the schema's partitioning flag and the
 * group definition. Build code calls the lifecycle hooks (dimension changes, table rows done,
 * facts done), and onProcessFactsCompleted must run before isIndexingHierarchy, because it stores
 * the indexing hierarchies that method reads. Tuple evaluation builds an aggregator helper and
 * hands it to an aggregator picked by measure kind. The fast-crossjoin routines test candidate
 * tuple indexes against a fact page's bitmaps and set a bit in a result bitmap for each non-empty
 * tuple. They run on the calling thread in batches, or on the context's fork-join pool through
 * ParallelRoaringFilter when there is more than one batch.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.context.N_FastCrossjoinContext;
import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.node.context.N_SetEvaluatorContext;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.iccube.cluster.shared.schema.S_CubeDef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.iccube.cluster.shared.schema.S_HollowUpdate;
import rallemex.iccube.cluster.shared.schema.S_IncrLoadDimensionUpdateDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.cluster.shared.schema.S_MeasureRef;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjBitmap;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjTupleListReducer;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMeasureVectorMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsEntityAggregators;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapOrTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.iccube.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.BatchIterator;
import org.roaringbitmap.IntConsumer;
import org.roaringbitmap.ParallelRoaringFilter;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

public abstract class N_MeasureGroup {

	protected final S_SchemaDef schemaDef;
	protected final S_CubeDef cubeDef;
	protected final S_MeasureGroupDef measureGroupDef;

	private final S_BuildSchemaContextKind buildMode;

	/**
	 * Null until onProcessFactsCompleted stores it; isIndexingHierarchy throws while it is still
	 * null.
	 */
	@Nullable
	private S_HierarchyDimensionality indexingHierarchies;

	protected N_MeasureGroup(final S_BuildSchemaContextKind buildMode_, final S_SchemaDef schemaDef_, final S_CubeDef cubeDef_,
			final S_MeasureGroupDef measureGroupDef_) {
		this.buildMode = buildMode_;
		this.schemaDef = schemaDef_;
		this.cubeDef = cubeDef_;
		this.measureGroupDef = measureGroupDef_;
	}

	/**
	 * The group definition's partition type only counts when the schema has fact partitioning
	 * active. Example: a group defined as DATA_TABLE_DEFINED in a schema with partitioning off
	 * still gets an N_RegularMeasureGroup. DATA_TABLE_DEFINED and OLAP_LEVEL_DEFINED both map to
	 * N_PartitionedMeasureGroup, and any other type throws.
	 */
	public static N_MeasureGroup create(final S_BuildSchemaContextKind buildMode_, final S_SchemaDef schemaDef_,
			final S_CubeDef cubeDef_,
			final S_MeasureGroupDef measureGroupDef_) {
		final OlapPartitioningType partitionType_;
		if (schemaDef_.isFactPartitioningActive()) {
			partitionType_ = measureGroupDef_.getPartitionType();
		} else {
			partitionType_ = OlapPartitioningType.NONE;
		}

		return switch (partitionType_) {
			case NONE -> new N_RegularMeasureGroup(buildMode_, schemaDef_, cubeDef_, measureGroupDef_);
			case DATA_TABLE_DEFINED, OLAP_LEVEL_DEFINED ->
					new N_PartitionedMeasureGroup(buildMode_, schemaDef_, cubeDef_, measureGroupDef_);
			default -> throw new RuntimeException("internal error: [" + schemaDef_.getName() + "] [" + measureGroupDef_.getName() +
					"] unexpected partition type [" + partitionType_ + "]");
		};
	}

	public abstract void cleanupResources(final OlapFileCleaner fileCleaner_);

	public abstract void savePartitionsContent(final N_BackupContext b_, final OlapEngineBackupConfiguration conf_,
			final File dir_) throws IOException;

	/**
	 * Resolves the page through the subclass lookup by backup id, restores it from the backup
	 * directory, and only then reads its row count, so the returned count is the restored one and
	 * not the page's state before the restore.
	 */
	public int restorePartitionContent(final N_RestoreContext r_, final OlapEngineBackupConfiguration conf_,
			final File dir_, final int backupID_, final String nameForStats_)
			throws IOException {
		final N_FactPage factPage_ = this.getFactPage(backupID_, nameForStats_);
		factPage_.restore(r_, conf_, dir_);
		return factPage_.getNumberOfRows();
	}

	protected abstract N_FactPage getFactPage(final int backupID_, final String nameForStats_);

	public abstract void clearOnIncrLoadFullReload(final OlapFileCleaner fileCleaner_);

	public abstract void unloadPartitions(final OlapFileCleaner fileCleaner_, final List<S_FactPageRef> partitions);

	public abstract void unloadMeasureGroup(final OlapFileCleaner fileCleaner_);

	public abstract void adoptPartitions(final OlapFileCleaner fileCleaner_, final N_MeasureGroup src_,
			final @Nullable S_FactPageRef partition_,
			final S_FactPageRef loadedPartition_);

	/**
	 * Checks the preconditions of an adopt before any page is moved, and throws on the first
	 * mismatch. With a null partition there must be no current page. With a non-null partition
	 * there must be a page whose ref equals it. The loaded page must always exist and carry a ref
	 * equal to loadedPartition_.
	 */
	protected void preValidateAdoptPartition(final @Nullable S_FactPageRef partition_, final @Nullable N_FactPage factPage_,
			final S_FactPageRef loadedPartition_, final @Nullable N_FactPage loadedFactPage_) {
		if (partition_ == null) {
			if (factPage_ != null) {
				throw new RuntimeException("internal error: [" + this.schemaDef.getName() + "] inconsistent adopt partition [" + this.getName() +
						"] [" + factPage_.getName() + "]");
			}
		} else if (factPage_ == null) {
			throw new RuntimeException("internal error: [" + this.schemaDef.getName() + "] inconsistent adopt partition [" + this.getName() +
					"] [" + partition_ + "]");
		} else if (!factPage_.getRef().equals(partition_)) {
			throw new RuntimeException("internal error: [" + this.schemaDef.getName() + "] inconsistent adopt partition [" + this.getName() +
					"] [" + factPage_.getRef() + "] [" + partition_ + "]");
		}

		if (loadedFactPage_ == null) {
			throw new RuntimeException("internal error: [" + this.schemaDef.getName() + "] inconsistent adopt partition [" + this.getName() + "] " +
					"[" + loadedPartition_ + "]");
		} else if (!loadedFactPage_.getRef().equals(loadedPartition_)) {
			throw new RuntimeException("internal error: [" + this.schemaDef.getName() + "] inconsistent adopt partition [" + this.getName() + "] " +
					"[" + loadedFactPage_.getRef() + "] [" + loadedPartition_ + "]");
		}
	}

	public abstract void getInformationForPerformanceTests(final OlapSchemaInformationForTests info_,
			final S_FactPageRef partitionRef_);

	public abstract void dumpIndex(final FileOutputStream out_, final OlapSchemaDumpIndexHierarchies h_,
			final S_FactPageRef filterPartition_)
			throws IOException;

	/// stats
	public abstract void createPartitionStats(final OlapStatsContext context_,
			final OlapFactsLevelsBitmapsStats levelsBitmapsStats_,
			final List<OlapFactsPartitionStats> partitionStats_,
			final S_FactPageRef filterPartitionRef_,
			final Set<OlapDimension> fullScanLevels_);

	/// stats-incr-load
	public abstract void createIncrLoadPartitionStats(final List<OlapFactsPartitionStats> partitionStats_,
			final S_FactPageRef filterPartitionRef_);

	public abstract void onSchemaPartitionsLoaded();

	public abstract void onSchemaPartitionsLoadedOnError(final OlapFileCleaner fileCleaner_);

	/**
	 * Reads the group definition directly and ignores the schema-wide partitioning flag that
	 * create consults, so it can return true for a group that was built as regular.
	 */
	public boolean isLevelPartitioned() {
		final OlapPartitioningType partitionType_ = this.measureGroupDef.getPartitionType();
		return partitionType_ == OlapPartitioningType.OLAP_LEVEL_DEFINED;
	}

	public IOlapFactListFactory getFactsColumnListFactory() {
		return this.schemaDef.getFactsColumnListFactory();
	}

	public S_FactBitmapContainerFactory getFactsBitmapContainerFactory() {
		return this.schemaDef.getFactsBitmapContainerFactory();
	}

	public String getName() {
		return this.measureGroupDef.getName();
	}

	public String getMeasureGroupName() {
		return this.measureGroupDef.getMeasureGroupName();
	}

	public String getCubeName() {
		return this.cubeDef.getName();
	}

	public String getSchemaName() {
		return this.schemaDef.getName();
	}

	/**
	 * Throws while the indexing hierarchies have not yet been stored by onProcessFactsCompleted.
	 */
	public boolean isIndexingHierarchy(final int hierarchyIndex_) {
		if (this.indexingHierarchies == null) {
			throw new RuntimeException("internal error: [" + this.schemaDef.getName() + "] facts [" + this.getName() + "] missing indexing-hierarchies");
		}
		return this.indexingHierarchies.hasHierarchy(hierarchyIndex_);
	}

	public S_MeasureDef resolveMeasure(final S_MeasureRef measureRef_) {
		return this.measureGroupDef.resolveMeasure(measureRef_);
	}

	public abstract N_FactPage createFactPage(final N_BuildFactContext buildFactContext_,
			final S_CubeRef cubeRef_,
			final S_MeasureGroupRef groupRef_,
			final S_FactPageRef factPageRef_,
			final boolean isMemberMeasure_,
			final int partitionIndex_,
			final String factPageName_);

	public abstract N_FactPage getFactPage(final S_CubeRef cubeRef_,
			final S_MeasureGroupRef groupRef_,
			final S_FactPageRef factPageRef_);

	public abstract N_FactPage getM2MFactPage();

	/**
	 * The schema's dimension is resized first, so the subclass hook already sees the new dimension
	 * sizes when it adapts its fact pages.
	 */
	public void onDimensionChanged(final N_BuildSchemaContext c_, final S_IncrLoadDimensionUpdateDef incrLoadUpdate_,
			final S_HollowUpdate hollowUpdate_) {
		this.schemaDef.resizeDimension(c_, incrLoadUpdate_);

		this.doOnDimensionChanged(c_, hollowUpdate_);
	}

	protected abstract void doOnDimensionChanged(final N_BuildSchemaContext c_, final S_HollowUpdate hollowUpdate_);

	public abstract void onTableRowsProcessingCompleted(final N_BuildSchemaContext builderContext_,
			final S_FactPageRef factPageRef_);

	/**
	 * The hierarchies are stored before the subclass hook runs, so the hook and anything it calls
	 * can already use isIndexingHierarchy.
	 */
	public final void onProcessFactsCompleted(final N_BuildSchemaContext context_,
			final S_HierarchyDimensionality indexingHierarchies_) {
		this.indexingHierarchies = indexingHierarchies_;
		this.doOnProcessFactsCompleted(context_);
	}

	protected abstract void doOnProcessFactsCompleted(final N_BuildSchemaContext builderContext_);

	public final void onIncrLoadProcessFactsCompleted(final N_BuildSchemaContext context_) {
		this.doOnIncrLoadProcessFactsCompleted(context_);
	}

	protected abstract void doOnIncrLoadProcessFactsCompleted(final N_BuildSchemaContext builderContext_);

	/**
	 * Distinct-count transformation runs only when incremental load is inactive. The "schema :
	 * cube : facts" string is passed to the transformer as a label for this group.
	 */
	protected void performDistinctCountProcessing(final N_BuildSchemaContext c_, final List<N_FactPage> factPages_) {
		final boolean performDistinctCount_ = !this.schemaDef.isIncrLoadActive();

		OlapLoggers.BUILDER.info("[facts] distinct count processing [" + performDistinctCount_ + "] for [" + this.getName() + "] for schema [" +
				this.getSchemaName() + "]");

		if (performDistinctCount_) {
			final String schema_ = this.schemaDef.getName();
			final String cube_ = this.cubeDef.getName();
			final String facts_ = this.measureGroupDef.getName();

			final String info_ = schema_ + " : " + cube_ + " : " + facts_;
			final OlapFileCleaner fileCleaner_ = c_.getFileCleaner();
			N_DistinctCountTransformer.apply(c_, fileCleaner_, info_, factPages_);
		}
	}

	public abstract OlapScalarEntityFactColumn[] factsColumnForTests__();

	public abstract boolean measureHasNullsInFactColumns(final OlapMeasureMember measure_);

	public abstract String sizeInRows();

	public abstract int sizeInRowsEx();

	public abstract int partitionCount();

	public abstract boolean hasNulls();

	public abstract boolean hasNulls(final S_MeasureRef measureRef_);

	/**
	 * Builds a regular tuple helper for the measure and returns that helper's filter. The helper
	 * keeps all the request context: overwritten hierarchies, visual totals and sub-cubes.
	 */
	public IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(final N_MdxRequestContext mdxContext_,
			final GFContext gfContext_,
			final S_FactTupleDef tupleDef_,
			final OlapMeasureMember measure_,
			final @Nullable S_TupleDimensionalityDef overwrittenHierarchies_,
			final @Nullable S_VisualTotalsDef visualTotals_,
			final @Nullable List<S_RequestSubCubeDef> subCubes_) {
		final N_RegularTupleAggregatorHelper helper_ = new N_RegularTupleAggregatorHelper(
				mdxContext_,
				gfContext_,
				this,
				tupleDef_,
				measure_,
				overwrittenHierarchies_,
				visualTotals_,
				subCubes_);
		return helper_.getFastNonEmptyFilter();
	}

	/**
	 * Vector measures get a vector helper and the single vector aggregator. Every other measure
	 * gets a regular helper, and the aggregator is chosen by the aggregation type that helper
	 * reports. Either way the aggregator pulls its values through the helper.
	 */
	public OlapScalarEntity evalTuple(final N_MdxRequestContext mdxContext_,
			final GFContext gfContext_,
			final S_FactTupleDef tupleDef_,
			final OlapMeasureMember measure_,
			final @Nullable S_TupleDimensionalityDef overwrittenHierarchies_,
			final @Nullable S_VisualTotalsDef visualTotals_,
			final @Nullable List<S_RequestSubCubeDef> subCubes_) {
		final OlapScalarEntity val_;
		if (measure_ instanceof final OlapMeasureVectorMember vectorMember_) {
			final N_AggregatorHelper helper_ = new N_MeasureVectorTupleAggregatorHelper(
					mdxContext_,
					gfContext_,
					this,
					tupleDef_,
					vectorMember_,
					overwrittenHierarchies_,
					visualTotals_,
					subCubes_);
			final OlapFactsEntityAggregators.OlapFactsEntityAggregator aggregator_ = OlapFactsEntityAggregators.measureVectorEntityAggregator();
			val_ = aggregator_.aggregate(helper_);
		} else {
			final N_AggregatorHelper helper_ = new N_RegularTupleAggregatorHelper(
					mdxContext_,
					gfContext_,
					this,
					tupleDef_,
					measure_,
					overwrittenHierarchies_,
					visualTotals_,
					subCubes_);
			final OlapFactsEntityAggregators.OlapFactsEntityAggregator aggregator_ = OlapFactsEntityAggregators.regularEntityAggregator(helper_.getAggregationType());
			val_ = aggregator_.aggregate(helper_);
		}

		return val_;
	}

	public abstract IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(final N_MdxRequestContext mdxContext_,
			final GFContext gfContext_,
			final S_FactTupleDef tupleDef_,
			final OlapMeasureMember measure_,
			final OlapAggregationType aggregationType_,
			final S_MeasureDef measureDef_,
			final @Nullable S_TupleDimensionalityDef overwrittenHierarchies_,
			final @Nullable S_VisualTotalsDef visualTotals_,
			final @Nullable List<S_RequestSubCubeDef> subCubes_);

	public abstract OlapScalarEntity aggregateTuple(final N_MdxRequestContext mdxContext_,
			final GFContext gfContext_,
			final S_FactTupleDef tupleDef_,
			final OlapMeasureVectorMember measureVectorMember_,
			final S_MeasureRef[] measureReferences_,
			final S_MeasureDef[] measureDefs_,
			final OlapAggregationType[] aggregationTypes_,
			final @Nullable S_TupleDimensionalityDef overwrittenHierarchies_,
			final @Nullable S_VisualTotalsDef visualTotals_,
			final @Nullable List<S_RequestSubCubeDef> subCubes_);

	public abstract OlapScalarEntity aggregateTuple(final N_MdxRequestContext mdxContext_,
			final GFContext gfContext_,
			final S_FactTupleDef tupleDef_,
			final OlapMeasureMember measure_,
			final OlapAggregationType aggregationType_,
			final S_MeasureDef measureDef_,
			final @Nullable S_TupleDimensionalityDef overwrittenHierarchies_,
			final @Nullable S_VisualTotalsDef visualTotals_,
			final @Nullable List<S_RequestSubCubeDef> subCubes_);

	public abstract long cardinality(final N_MdxRequestContext mdxContext_,
			final S_FactTupleDef tupleDef_,
			final @Nullable S_TupleDimensionalityDef overwrittenHierarchies_,
			final @Nullable S_VisualTotalsDef visualTotals_,
			final @Nullable List<S_RequestSubCubeDef> subCubes_);

	public abstract boolean isNoEmpty(final N_MdxRequestContext mdxContext_,
			final S_FactTupleDef tupleDef_,
			final @Nullable S_TupleDimensionalityDef overwrittenHierarchies_,
			final @Nullable S_VisualTotalsDef visualTotals_,
			final @Nullable List<S_RequestSubCubeDef> subCubes_);

	public abstract List<N_SetEvaluatorContext.FactPageBitmap> createSetSeedBitmap(final N_MdxRequestContext mdxRequestContext_,
			final S_FactTupleDef tupleDef_,
			final OlapBitSet setInitBitmap_,
			final @Nullable S_TupleDimensionalityDef overwrittenHierarchies_,
			final @Nullable S_VisualTotalsDef visualTotals_,
			final @Nullable List<S_RequestSubCubeDef> subCubes_);

	public abstract OlapScalarEntity aggregateSetTuple(final GFContext gfContext_,
			final N_SetEvaluatorContext context_,
			final S_FactTupleDef tupleDef_,
			final OlapAggregationType aggregationType_);

	public abstract long cardinalitySetTuple(final N_SetEvaluatorContext context_,
			final S_FactTupleDef tupleDef_);

	public abstract boolean isNoEmptySetTuple(final N_SetEvaluatorContext context_,
			final S_FactTupleDef tupleDef_);

	public abstract void fastcrossjoin_preInit(final N_FastCrossjoinContext context_,
			final OlapTupleDimensionality tupleDimensionality_);

	public abstract CjBitmap fastcrossjoin_init(final N_FastCrossjoinContext context_,
			final int setIndex_,
			final S_FactTuplesDef tuples_,
			final @Nullable CjBitmap tupleFilter_,
			final @Nullable CjBitmap reducingBitmap_);

	public abstract CjTupleListReducer fastcrossjoin_reduce(final N_FastCrossjoinContext context_,
			final S_NonEmptyBehavior nonEmptyBehavior_,
			final boolean isfcjReduce_,
			final int setIndex_,
			final CjTupleListReducer tuplesReducer_,
			final @Nullable N_FastCj_Cache filterMembers_,
			final @Nullable CjTupleListReducer reducingBitmap_);

	public abstract void fast_crossjoin_addToGlobalFilter(final N_FastCrossjoinContext context_,
			final S_FactTuplesDef tuples_,
			final CjBitmap filterMembers_);

	public abstract long getRowCount();

	/**
	 * ORs together the page's bitmaps for every tuple index set in filterMembers_. The result is
	 * registered as a global filter only if at least one bitmap was added, so an empty
	 * filterMembers_ leaves the context's global filter for this page untouched.
	 */
	void fast_crossjoin_addToGlobalFilter(final N_FastCrossjoinContext context_,
			final N_FactPage factPage_,
			final S_FactTuplesDef tuples_,
			final CjBitmap filterMembers_) {
		final IFactsBitmapOrTor orTor_ = OlapFactsBitmapAggregation.facts_createBitmapOrTor();
		// The cast selects the roaring IntConsumer overload of forEach, so each tuple index
		// arrives as a primitive int.
		filterMembers_.forEach((IntConsumer) i -> factPage_.addForCj(orTor_, tuples_.get(i)));
		if (!orTor_.noAdds()) {
			context_.addToGlobalFilter(factPage_, orTor_);
		}
	}

	/**
	 * Marks, in the reducing bitmap, the tuples of set setIndex_ that are non-empty on this fact
	 * page. Only tuples still set in tuplesReducer_ and not already set in the reducing bitmap are
	 * tested. Example: tuplesReducer_ {1,2,3,5} and reducing {2} give bits to test {1,3,5}, and
	 * that count of 3 is within one batch, so the work stays on the calling thread.
	 */
	CjTupleListReducer fastcrossjoin_reduce(final N_FastCrossjoinContext context_,
			final S_NonEmptyBehavior nonEmptyBehavior_,
			final boolean isfcjReduce_,
			final N_FactPage factPage_,
			final int setIndex_,
			final CjTupleListReducer tuplesReducer_,
			final N_FastCj_Cache filterMembers_,
			final CjTupleListReducer newReducingBitmap_) {
		final S_FactTuplesDef tuples_ = context_.getInitialSet(setIndex_);
		// A set of measure members is not reduced against facts, so the incoming reducer is
		// returned unchanged.
		if (tuples_.isMemberMeasureList()) {
			return tuplesReducer_;
		}
		final List<OlapScalarEntityFactColumn> measureCols_ = context_.getFactColumnsWithNulls(nonEmptyBehavior_, factPage_);
		final OlapFactsBitmap globalBitmap_ = context_.getGlobalBitmap(factPage_);
		// The dimensionality cardinality of the first tuple picks the calculator in
		// createFastAndTor: a single-hierarchy path for 1, a multi-hierarchy roaring path
		// otherwise.
		final int tupleListCardinality_ = tuples_.get(0)
				.getClusterTupleDimensionality()
				.cardinality();
		final N_IFastNoEmpty nonEmptyCalculator_ = createFastAndTor(
				context_,
				globalBitmap_,
				measureCols_,
				isfcjReduce_,
				filterMembers_,
				factPage_,
				setIndex_,
				tuples_,
				tupleListCardinality_);
		// In reduce mode, a calculator that can never find a non-empty tuple adds nothing, so the
		// reducing bitmap is returned as is and no tuple is tested.
		if (isfcjReduce_ && nonEmptyCalculator_.isAlwaysZero()) {
			return newReducingBitmap_;
		}

		final CjBitmap reducing_ = newReducingBitmap_.asBitmap();
		final ImmutableRoaringBitmap bitsToTest_ = MutableRoaringBitmap.andNotForIter(tuplesReducer_.asBitmap(), reducing_);
		// In reduce mode the bits are set on a clone, so the caller's reducing bitmap is not
		// changed. Otherwise they are written into reducing_ directly.
		final CjBitmap target_ = isfcjReduce_ ? reducing_.clone() : reducing_;

		// a single batch or no usable pool is processed on the calling thread
		final ForkJoinPool pool_ = context_.getReducerMTPool();
		final boolean singleBatch_ = bitsToTest_.cardinality() <= BATCH_SIZE;
		// Example: 256 bits to test stay single-threaded, while 257 go to the pool when one exists
		// with parallelism above 1.
		if (pool_ == null || pool_.getParallelism() == 1 || singleBatch_) {
			return processST(factPage_, context_, bitsToTest_, nonEmptyCalculator_, target_);
		}
		return processMT(factPage_, context_, bitsToTest_, nonEmptyCalculator_, target_, pool_, "reducing %d - %s".formatted(setIndex_, this.getName()));
	}

	/**
	 * Walks the bits in batches of BATCH_SIZE and checks the context's stop flag between batches,
	 * so a stop request takes effect within at most one batch. It sets bits on bitsToReduce_ in
	 * place and returns that same bitmap.
	 */
	private static CjBitmap processST(final N_FactPage factPage_,
			final N_FastCrossjoinContext context_,
			final ImmutableRoaringBitmap bitsToTest_,
			final N_IFastNoEmpty nonEmptyCalculator_,
			final CjBitmap bitsToReduce_) {
		final BatchIterator batchIter_ = bitsToTest_.getBatchIterator();
		// One buffer is reused for every batch, and nextBatch reports how many of its leading
		// entries are valid.
		final int[] buffer_ = new int[BATCH_SIZE];
		while (batchIter_.hasNext() && !context_.isStopCalculating()) {
			final int count_ = batchIter_.nextBatch(buffer_);
			runBatch(factPage_, buffer_, count_, nonEmptyCalculator_, bitsToReduce_);
		}

		return bitsToReduce_;
	}

	/**
	 * Only the first count_ entries of batch_ are read, because later entries may hold values from
	 * an earlier batch. For each tuple index the probe evaluates that tuple, and the index is set
	 * when the probe reports it non-empty.
	 */
	private static void runBatch(final N_FactPage factPage_,
			final int[] batch_,
			final int count_,
			final N_IFastNoEmpty probe_,
			final CjBitmap bitsToReduce_) {
		for (int ii_ = 0; ii_ < count_; ii_++) {
			final int bit_ = batch_[ii_];
			probe_.addAndClear(factPage_, bit_);
			if (probe_.isNoEmpty()) {
				bitsToReduce_.setBit(bit_);
			}
		}
	}

	/**
	 * Returns at once when nothing is to be tested. Otherwise the filter runs the predicate over
	 * the bits on the pool, and the accepted bits are ORed into bitsToReduce_, keeping the bits it
	 * already held. A runtime failure is logged with the operation label and rethrown unchanged.
	 */
	private static CjBitmap processMT(final N_FactPage factPage_,
			final N_FastCrossjoinContext context_,
			final ImmutableRoaringBitmap bitsToTest_,
			final N_IFastNoEmpty nonEmptyCalculator_,
			final CjBitmap bitsToReduce_,
			final ForkJoinPool pool_,
			final String operationInfo_) {
		final long cardinality_ = bitsToTest_.getLongCardinality();
		if (cardinality_ == 0) {
			return bitsToReduce_;
		}

		try {
			// The wrapper clones the stateful calculator per clone, so parallel workers do not
			// share accumulation state.
			final N_FastInitNoEmptyForParallel initNoEmpty_ = new N_FastInitNoEmptyForParallel(context_, factPage_, nonEmptyCalculator_);
			final ParallelRoaringFilter filter_ = new ParallelRoaringFilter(initNoEmpty_, BATCH_SIZE, -1);
			final CjBitmap res_ = filter_.filter(bitsToTest_, pool_);
			bitsToReduce_.or(res_);
		} catch (RuntimeException e_) {
			OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN.error("[fast-crossjoin] error while processing %s".formatted(operationInfo_), e_);
			throw e_;
		}
		return bitsToReduce_;
	}

	/**
	 * Serves both as the batch buffer length and as the cut-off: at most this many bits to test
	 * are handled on the calling thread.
	 */
	static final int BATCH_SIZE = 256;

	/**
	 * A cardinality of 1 uses the factory together with the context's per-set cache of tuple
	 * bitmaps. Higher cardinalities use a roaring and-tor that fetches tuples by index. The
	 * filter-members cache is passed only in reduce mode and is null otherwise.
	 */
	private static N_IFastNoEmpty createFastAndTor(final N_FastCrossjoinContext context_,
			final OlapFactsBitmap globalBitmap_,
			final List<OlapScalarEntityFactColumn> measureCols_,
			final boolean isfcjReduce_,
			final N_FastCj_Cache filterMembers_,
			final N_FactPage factPage_,
			final int setIndex_,
			final S_FactTuplesDef tuples_,
			final int cardinality_) {
		if (cardinality_ == 1) {
			final N_FastCrossjoinContext.BitmapCache cache_ = context_.getCacheForTupleBitmaps(factPage_, tuples_, setIndex_);
			return FastNoEmptyFactory.createForFastCrossjoin(factPage_, globalBitmap_, measureCols_, tuples_, cache_, isfcjReduce_ ? filterMembers_ : null);
		} else {
			return new N_FastCrossjoinAndTorTupleRoaring(tuples_::get, factPage_, measureCols_, globalBitmap_, isfcjReduce_ ? filterMembers_ : null,
					cardinality_);
		}
	}

	/**
	 * Seeds the reducing bitmap for set setIndex_ with the tuples that have facts on this page.
	 * When the page's global bitmap is zero, no tuple is tested and the reducing bitmap is
	 * returned unchanged.
	 */
	@NotNull
	CjBitmap fastcrossjoin_init(final N_FastCrossjoinContext context_,
			final N_FactPage factPage_,
			final int setIndex_,
			final S_FactTuplesDef tuples_,
			final @Nullable CjBitmap tupleFilter_,
			final CjBitmap newReducingBitmap_) {
		final OlapFactsBitmap globalBitmap_ = context_.getGlobalBitmap(factPage_);
		if (globalBitmap_.isZero()) {
			return newReducingBitmap_;
		}

		// With no filter, every index in [0, size) is a candidate. Tuples already set in the
		// reducing bitmap are dropped from testing, because they are kept anyway.
		final ImmutableRoaringBitmap candidates_ = tupleFilter_ == null ? MutableRoaringBitmap.bitmapOfRange(0, tuples_.size()) : tupleFilter_.asBitmap();
		final ImmutableRoaringBitmap bitsToTest_ = MutableRoaringBitmap.andNotForIter(candidates_, newReducingBitmap_.asBitmap());
		// Example: with no filter, size 4 and reducing {0}, the bits to test are {1,2,3} and the
		// target starts as a clone holding {0}. With filter {1,2} and reducing {0,1}, the bits to
		// test are {2} and the target starts as {1}, so reduced bits outside the filter are
		// dropped.
		final CjBitmap target_ = tupleFilter_ == null ? newReducingBitmap_.clone() : (CjBitmap) CjBitmapHelper.and(tupleFilter_, newReducingBitmap_);

		// When every candidate is already reduced, the prepared target is the result.
		if (bitsToTest_.isEmpty()) {
			return target_;
		}

		final N_IFastNoEmpty nonEmptyCalculator_ = new N_FastInitNoEmpty(factPage_, tuples_, globalBitmap_);
		final ForkJoinPool pool_ = context_.getReducerMTPool();
		final boolean singleBatch_ = bitsToTest_.cardinality() <= BATCH_SIZE;
		if (pool_ == null || pool_.getParallelism() == 1 || singleBatch_) {
			return processST(factPage_, context_, bitsToTest_, nonEmptyCalculator_, target_);
		}

		return processMT(factPage_, context_, bitsToTest_, nonEmptyCalculator_, target_, pool_, "init %d - %s".formatted(setIndex_, this.getName()));
	}

	public abstract void fastcrossjoin_initTable(final N_FastCrossjoinContext context_);

	/**
	 * A stateful per-tuple probe: each addAndClear call leaves one verdict in isNoEmpty, so a
	 * single instance must not be used from two threads at once. Parallel code uses clones
	 * instead.
	 */
	private static class N_FastInitNoEmpty implements N_IFastNoEmpty {
		private final N_FactPage factPage;
		private final S_FactTuplesDef tuples;
		private final OlapFactsBitmap globalBitmap;
		private final IFactsBitmapAndTor andTor;

		private boolean isNoEmpty;

		N_FastInitNoEmpty(final N_FactPage factPage_,
				final S_FactTuplesDef tuples_,
				final OlapFactsBitmap globalBitmap_) {
			this.factPage = factPage_;
			this.tuples = tuples_;
			this.globalBitmap = globalBitmap_;
			this.andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor();
		}

		@Override
		public void addAndClear(final N_FactPage factPage_, final int tupleIdx_) {
			this.andTor.add(this.globalBitmap);

			final S_FactTupleDef tuple_ = this.tuples.get(tupleIdx_);
			factPage_.addForCj(this.andTor, tuple_);

			// A tuple counts as non-empty when the intersection still has bits, or when the
			// and-tor reports that nothing was added.
			this.isNoEmpty = this.andTor.isNoEmpty() || this.andTor.noAdds();
			this.andTor.clear();
		}

		@Override
		public N_FastInitNoEmpty clone() {
			return new N_FastInitNoEmpty(this.factPage, this.tuples, this.globalBitmap);
		}

		@Override
		public boolean isNoEmpty() {
			return this.isNoEmpty;
		}
	}

	/**
	 * Adapts a non-empty calculator to the parallel roaring filter. Each clone carries a cloned
	 * calculator, stop() polls the context's stop flag, and test() accepts a bit when the
	 * calculator finds that tuple non-empty.
	 */
	static class N_FastInitNoEmptyForParallel implements ParallelRoaringFilter.ClonableIntPredicate {

		private final N_FastCrossjoinContext context;
		private final N_FactPage factPage;
		private final N_IFastNoEmpty nonEmptyCalculator;

		N_FastInitNoEmptyForParallel(final N_FastCrossjoinContext context_,
				final N_FactPage factPage_,
				final N_IFastNoEmpty nonEmptyCalculator_) {
			this.context = context_;
			this.factPage = factPage_;
			this.nonEmptyCalculator = nonEmptyCalculator_;
		}

		@Override
		public N_FastInitNoEmptyForParallel clone() {
			return new N_FastInitNoEmptyForParallel(this.context, this.factPage, this.nonEmptyCalculator.clone());
		}

		@Override
		public boolean stop() {
			return this.context.isStopCalculating();
		}

		@Override
		public boolean test(final int bit_) {
			this.nonEmptyCalculator.addAndClear(this.factPage, bit_);
			return this.nonEmptyCalculator.isNoEmpty();
		}
	}

	public interface IFactAggregator {
		OlapScalarEntity asScalarEntity();
	}
}
