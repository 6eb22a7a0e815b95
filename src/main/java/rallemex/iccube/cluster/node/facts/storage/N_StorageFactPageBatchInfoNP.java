/*
 * Collects a fact batch that is not level partitioned into one set of member columns and measure
 * rows, ignoring every levelPartition argument. Rows follow the same protocol as the
 * level-partitioned variant: onRowStarted gives the row index, members and measures are added, and
 * onRowAdded advances the counter. resolvePartitions must run before addFactsRows, since it sets
 * the single fact page reference that addFactsRows writes to.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchInfo;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalNoPartitions;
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
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class N_StorageFactPageBatchInfoNP extends N_FactPageBatchInfo {
    /**
     * Tuple indices of the base hierarchies that addMember accepts.
     */
    private final Set<Integer>                      indexingBaseHierarchyIndices;
    /**
     * Indexed by tuple dimensionality index with length hierarchyCount; slots are created lazily
     * by computeHierarchyIfAbsent.
     */
    private final N_StorageFactPageBatchMemberColumn[]  memberColumns;
    /**
     * Protected so subclasses share the row storage; holds one array per addMeasures call, in call
     * order.
     */
    protected final     List<Object[]>              measures;
    /**
     * Set by resolvePartitions, here or in a subclass, and null until then.
     */
    protected S_FactPageRef       factsPageRef;
    /**
     * Row index handed out by onRowStarted; it advances only in onRowAdded, so the index of a row
     * that is never added is reused.
     */
    private             int                         nextRowIndex;

    public N_StorageFactPageBatchInfoNP(int batchMaxRowCount, Set<Integer> indexingBaseHierarchyIndices, List<Integer> indexingHierarchyIndices, OlapMeasureMember[] measureMembers, int hierarchyCount) {
        super(batchMaxRowCount, indexingHierarchyIndices, measureMembers);
        this.indexingBaseHierarchyIndices = indexingBaseHierarchyIndices;
        this.memberColumns = new N_StorageFactPageBatchMemberColumn[hierarchyCount];
        this.measures = new ArrayList<>();
    }

    @Override
    public boolean hasData() {
        // True once at least one measure row has been added.
        return !this.measures.isEmpty();
    }

    @Override
    public int onRowStarted(@Nullable Object levelPartition) {
        return this.nextRowIndex;
    }

    @Override
    public void clearMember(@Nullable Object levelPartition, OlapDimension dimension, int batchRowIndex) {
        // Clears this row in the existing columns of each of the dimension's hierarchies, skipping
        // out-of-range indices and columns never created.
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

    @Override
    public void addMember(IOlapBuilderDataViewLinksDef links, @Nullable Object levelPartition, OlapMember member, int batchRowIndex) {
        // Rejects members of non-base hierarchies, and of base hierarchies not in
        // indexingBaseHierarchyIndices, as internal errors before any column is touched.
        OlapHierarchy memberHierarchy = member.getHierarchy();
        if (!memberHierarchy.isBase()) {
            throw new RuntimeException("internal error: unexpected non-base hierarchy ["+memberHierarchy.getUniqueNameX()+"] for member ["+member.getUniqueNameX()+"]");
        }
        int hierarchyIndex = member.getTupleDimensionalityIndex();
        if (!this.indexingBaseHierarchyIndices.contains(hierarchyIndex)) {
            throw new RuntimeException("internal error: unexpected missing base hierarchy ["+memberHierarchy.getUniqueNameX()+"] for member ["+member.getUniqueNameX()+"]");
        }
        N_StorageFactPageBatchMemberColumn hierarchy = computeHierarchyIfAbsent(links, member.getHierarchy(), hierarchyIndex);
        hierarchy.addRow(batchRowIndex, member);
    }

    @Override
    public void addMeasures(@Nullable Object levelPartition, Object[] measures, int batchRowIndex) {
        // batchRowIndex is ignored; measure rows are kept in call order.
        this.measures.add(measures);
    }

    @Override
    public void onRowAdded(@Nullable Object levelPartition) {
        this.nextRowIndex++;
    }

    @Override
    public void resolvePartitions(OlapBuilderFactContext context, M_FactsLocalPartitions partitions) {
        // The cast assumes the master side built the no-partition variant, and the null key
        // selects its single partition.
        M_FactsLocalNoPartitions noPartitions = (M_FactsLocalNoPartitions) partitions;
        M_FactsLocalPartition partition = noPartitions.getOrCreatePartition(context, null);
        this.factsPageRef = partition.getFactsPageRef();
    }

    @Override
    public void addFactsRows(@Nullable OlapSchemaFactsBuilderStats stats, N_BuildSchemaContext schemaContext, N_BuildFactContext factsContext, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, OlapFactRowAggregationType rowAggregationType) {
        N_Schema schema = schemaContext.getSchema();
        // Uses the reference set by resolvePartitions, so that call must come first.
        N_FactPage factPage = schema.getFactPage(factsContext, cubeRef, measureGroupRef, this.factsPageRef);
        N_StorageFactPageBatchHierarchiesInfo info = new N_StorageFactPageBatchHierarchiesInfo(this.indexingBaseHierarchyIndices, this.indexingHierarchyIndices, this.factsPageRef, this.memberColumns, this.measureMembers, this.measures);
        factPage.addFactsRows(schemaContext, stats, rowAggregationType, info);
    }

    private N_StorageFactPageBatchMemberColumn computeHierarchyIfAbsent(IOlapBuilderDataViewLinksDef link, OlapHierarchy hierarchy, int hierarchyIndex) {
        N_StorageFactPageBatchMemberColumn memberColumn = this.memberColumns[hierarchyIndex];
        if (memberColumn==null) {
            // A new column is sized to batchMaxRowCount rows.
            memberColumn = new N_StorageFactPageBatchMemberColumn(link, hierarchy, hierarchyIndex, this.batchMaxRowCount);
            this.memberColumns[hierarchyIndex] = memberColumn;
        }
        return memberColumn;
    }
}
