/*
 * Splits a fact batch into level partitions: each incoming row is routed, by its member's ancestor
 * at the partitioning level, to a LevelPartitionInfo that keeps its own row counter, lazily
 * created member columns and measure rows. The caller gets the partition object from
 * resolveLevelPartition and hands it back to onRowStarted, clearMember, addMember, addMeasures and
 * onRowAdded for that row. Once rows are in, resolvePartitions binds every partition to a fact
 * page reference from the master-side level partitions. Only after that can addFactsRows push each
 * partition's columns and measures into its own fact page.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactBuilder;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchInfo;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalLevelPartitions;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalPartitions;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.node.schema.N_Schema;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class N_StorageFactPageBatchInfoLP extends N_FactPageBatchInfo {
    private final OlapDimension                     partitioningDimension;
    /**
     * Returned as-is by getLevelPartitioningDimensionIndex; row routing does not use it and goes
     * by the hierarchy of partitioningLevel instead.
     */
    private final int                               partitioningDimensionIndex;
    /**
     * Routing level: a row's partition comes from its member's ancestor at this level, where the
     * member is matched by hierarchy identity.
     */
    private final OlapLevel                         partitioningLevel;
    /**
     * One entry per distinct key seen so far, filled lazily by resolveLevelPartition; being a
     * HashMap, the order in which resolvePartitions and addFactsRows visit partitions is
     * unspecified.
     */
    private final Map<LevelPartitionKey,LevelPartitionInfo> partitions;
    /**
     * Tuple indices of the base hierarchies that a member may be added for; addMember rejects any
     * other index, and the set travels with each partition's columns into addFactsRows.
     */
    private final Set<Integer>                      indexingBaseHierarchyIndices;
    /**
     * Length of each partition's member column array, which is indexed by a hierarchy's tuple
     * dimensionality index.
     */
    private final int                               hierarchyCount;

    public N_StorageFactPageBatchInfoLP(int batchMaxRowCount, Set<Integer> indexingBaseHierarchyIndices, List<Integer> indexingHierarchyIndices, OlapMeasureMember[] measureMembers,
                                        OlapDimension partitioningDimension, int partitioningDimensionIndex, OlapLevel partitioningLevel, int hierarchyCount) {
        super(batchMaxRowCount, indexingHierarchyIndices, measureMembers);
        this.partitioningDimension = partitioningDimension;
        this.partitioningDimensionIndex = partitioningDimensionIndex;
        this.partitioningLevel = partitioningLevel;
        this.partitions = new HashMap<>();
        this.indexingBaseHierarchyIndices = indexingBaseHierarchyIndices;
        this.hierarchyCount = hierarchyCount;
    }

    @Override
    public boolean hasData() {
        // True as soon as any partition holds at least one measure row; with no partitions yet it
        // gives false.
        for (LevelPartitionInfo partitionInfo : this.partitions.values()) {
            if (partitionInfo.hasData()) return true;
        }
        return false;
    }

    @Override
    public boolean isLevelPartitioning() {
        return true;
    }

    @Override
    public int getLevelPartitioningDimensionIndex() {
        return this.partitioningDimensionIndex;
    }

    /**
     * Scans all members of the row and keeps the last one whose hierarchy is the partitioning
     * level's hierarchy (compared by identity); a row with no such member goes to the default key
     * ("n/a", 0).
     */
    @Override
    public @Nullable Object resolveLevelPartition(OlapBuilderFactBuilder builder, OlapMember[] members) {
        String nameForStats = "n/a";
        int partitionIdx = 0;
        for (int ii = 0; ii<members.length; ++ii) {
            OlapMember member = members[ii];
            if (member.getHierarchy()==this.partitioningLevel.getHierarchy()) {
                OlapMember partitionMember = member.getAncestor(this.partitioningLevel);
                // When no ancestor at the partitioning level is returned, the row falls back to
                // the default key instead of failing.
                if (partitionMember==null) {
                    partitionIdx = 0;
                    nameForStats = "n/a";
                } else {
                    // Example: an ancestor with data handler index 3 and name X yields a key that
                    // toString renders as "X [3]"; every row with that ancestor then shares one
                    // LevelPartitionInfo.
                    partitionIdx = partitionMember.getDataHandlerIdx();
                    nameForStats = partitionMember.getName(OlapNameContext.DEFAULT_VALUES);
                }
            }
        }
        LevelPartitionKey partitionKey = new LevelPartitionKey(nameForStats, partitionIdx);
        // computeIfAbsent creates the partition on first use and returns the same object for every
        // later equal key; callers pass this object back as levelPartition.
        return this.partitions.computeIfAbsent(partitionKey, k -> new LevelPartitionInfo(partitionKey, this.hierarchyCount));
    }

    @Override
    public int onRowStarted(@Nullable Object levelPartition) {
        // levelPartition must be the object resolveLevelPartition returned for this row; it is
        // cast without a check. The index comes from that partition's own counter, so row indices
        // start at 0 in each partition.
        LevelPartitionInfo partition = (LevelPartitionInfo) levelPartition;
        return partition.onRowStarted();
    }

    @Override
    public void clearMember(@Nullable Object levelPartition, OlapDimension dimension, int batchRowIndex) {
        LevelPartitionInfo partition = (LevelPartitionInfo) levelPartition;
        partition.clearMember(dimension, batchRowIndex);
    }

    @Override
    public void addMember(IOlapBuilderDataViewLinksDef links, @Nullable Object levelPartition, OlapMember member, int batchRowIndex) {
        LevelPartitionInfo partition = (LevelPartitionInfo) levelPartition;
        partition.addMember(links, member, batchRowIndex);
    }

    @Override
    public void addMeasures(@Nullable Object levelPartition, Object[] measures, int batchRowIndex) {
        LevelPartitionInfo partition = (LevelPartitionInfo) levelPartition;
        partition.addMeasures(measures, batchRowIndex);
    }

    @Override
    public void onRowAdded(@Nullable Object levelPartition) {
        LevelPartitionInfo partition = (LevelPartitionInfo) levelPartition;
        partition.onRowAdded();
    }

    @Override
    public void resolvePartitions(OlapBuilderFactContext context, M_FactsLocalPartitions partitions) {
        // The cast assumes the master side built level partitions for this batch.
        M_FactsLocalLevelPartitions levelPartitions = (M_FactsLocalLevelPartitions) partitions;
        for (LevelPartitionInfo partitionInfo : this.partitions.values()) {
            LevelPartitionKey partitionKey = partitionInfo.partitionKey;
            int partitionIdx = partitionKey.partitionIdx;
            String nameForStats = partitionKey.nameForStats;
            // Both the index and the stats name go to the master side, which supplies the page
            // reference that addFactsRows later reads.
            M_FactsLocalPartition partition = levelPartitions.getOrCreatePartition(context, partitionIdx, nameForStats);
            partitionInfo.factsPageRef = partition.getFactsPageRef();
        }
    }

    /**
     * Needs factsPageRef set on every partition by resolvePartitions; each partition writes into
     * its own fact page.
     */
    @Override
    public void addFactsRows(@Nullable OlapSchemaFactsBuilderStats stats, N_BuildSchemaContext schemaContext, N_BuildFactContext factsContext, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, OlapFactRowAggregationType rowAggregationType) {
        N_Schema schema = schemaContext.getSchema();
        for (LevelPartitionInfo partitionInfo : this.partitions.values()) {
            N_FactPage factPage = schema.getFactPage(factsContext, cubeRef, measureGroupRef, partitionInfo.factsPageRef);
            // Base and indexing hierarchy indices and the measure members are shared by all
            // partitions, while member columns and measure rows are specific to each one.
            N_StorageFactPageBatchHierarchiesInfo info = new N_StorageFactPageBatchHierarchiesInfo(this.indexingBaseHierarchyIndices, this.indexingHierarchyIndices, partitionInfo.factsPageRef, partitionInfo.memberColumns, this.measureMembers, partitionInfo.measures);
            factPage.addFactsRows(schemaContext, stats, rowAggregationType, info);
        }
    }

    /**
     * Map key for a partition: equality and hash use both the stats name and the data handler
     * index, so the same index under two names gives two entries.
     */
    static class LevelPartitionKey {
        final        String          nameForStats;
        final        int             partitionIdx;

        LevelPartitionKey(String nameForStats, int partitionIdx) {
            this.nameForStats = nameForStats;
            this.partitionIdx = partitionIdx;
        }

        @Override
        public String toString() {
            return this.nameForStats+" ["+this.partitionIdx+']';
        }

        @Override
        public boolean equals(Object o) {
            if (this==o) return true;
            if (o==null || getClass()!=o.getClass()) return false;
            LevelPartitionKey that = (LevelPartitionKey) o;
            return this.partitionIdx==that.partitionIdx
                    && Objects.equals(this.nameForStats, that.nameForStats);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.nameForStats, this.partitionIdx);
        }
    }

    /**
     * Non-static so it can read the outer batch's base hierarchy indices and batchMaxRowCount;
     * holds the rows routed to one partition.
     */
    class LevelPartitionInfo {
        final            LevelPartitionKey               partitionKey;
        /**
         * Indexed by tuple dimensionality index; a slot stays null until a member of that
         * hierarchy is added.
         */
        final            N_StorageFactPageBatchMemberColumn[] memberColumns;
        /**
         * One measure array per addMeasures call, kept in call order; its emptiness is what
         * hasData tests.
         */
        final            List<Object[]>                  measures;
        /**
         * Null until resolvePartitions runs.
         */
        S_FactPageRef factsPageRef;
        /**
         * Next row index to hand out; starts at 0 and advances only in onRowAdded.
         */
        int                             nextRowIndex;

        LevelPartitionInfo(LevelPartitionKey partitionKey, int hierarchyCount) {
            this.partitionKey = partitionKey;
            this.memberColumns = new N_StorageFactPageBatchMemberColumn[hierarchyCount];
            this.measures = new ArrayList<>();
        }

        @Override
        public String toString() {
            return this.partitionKey.toString();
        }

        boolean hasData() {
            return !this.measures.isEmpty();
        }

        /**
         * Does not advance the counter, so a row that is started but never added leaves its index
         * to be handed out again.
         */
        int onRowStarted() {
            return this.nextRowIndex;
        }

        /**
         * Clears the row in every existing column of the dimension's hierarchies; indices beyond
         * the array and columns not yet created are skipped.
         */
        void clearMember(OlapDimension dimension, int batchRowIndex) {
            List<OlapHierarchy> hierarchies = dimension.getHierarchies();
            for (OlapHierarchy hierarchy : hierarchies) {
                int hierarchyIndex = hierarchy.getTupleDimensionalityIndex();
                if (hierarchyIndex<this.memberColumns.length) {
                    N_StorageFactPageBatchMemberColumn info = this.memberColumns[hierarchyIndex];
                    if (info!=null) {
                        info.clearRow(batchRowIndex);
                    }
                }
            }
        }

        /**
         * Accepts only members of base hierarchies listed in indexingBaseHierarchyIndices;
         * anything else is reported as an internal error before a column is touched.
         */
        void addMember(IOlapBuilderDataViewLinksDef links, OlapMember member, int batchRowIndex) {
            OlapHierarchy memberHierarchy = member.getHierarchy();
            if (!memberHierarchy.isBase()) {
                throw new RuntimeException("internal error: unexpected non-base hierarchy ["+memberHierarchy.getUniqueNameX()+"] for member ["+member.getUniqueNameX()+"]");
            }
            int hierarchyIndex = member.getTupleDimensionalityIndex();
            if (!N_StorageFactPageBatchInfoLP.this.indexingBaseHierarchyIndices.contains(hierarchyIndex)) {
                throw new RuntimeException("internal error: unexpected missing base hierarchy ["+memberHierarchy.getUniqueNameX()+"] for member ["+member.getUniqueNameX()+"]");
            }
            N_StorageFactPageBatchMemberColumn hierarchy = computeHierarchyIfAbsent(links, member.getHierarchy(), hierarchyIndex);
            hierarchy.addRow(batchRowIndex, member);
        }

        /**
         * batchRowIndex is not used; the row position is implied by append order.
         */
        void addMeasures(Object[] measures, int batchRowIndex) {
            this.measures.add(measures);
        }

        void onRowAdded() {
            this.nextRowIndex++;
        }

        /**
         * A new column is sized with the outer batchMaxRowCount.
         */
        private N_StorageFactPageBatchMemberColumn computeHierarchyIfAbsent(IOlapBuilderDataViewLinksDef link, OlapHierarchy hierarchy, int hierarchyIndex) {
            N_StorageFactPageBatchMemberColumn memberColumn = this.memberColumns[hierarchyIndex];
            if (memberColumn==null) {
                memberColumn = new N_StorageFactPageBatchMemberColumn(link, hierarchy, hierarchyIndex, N_StorageFactPageBatchInfoLP.this.batchMaxRowCount);
                this.memberColumns[hierarchyIndex] = memberColumn;
            }
            return memberColumn;
        }
    }
}
