/*
 * Extends the single-partition batch so that a table partition key chooses the fact page. Only
 * resolvePartitions differs: it passes the key to the generic partitions lookup instead of the
 * parent's null key on the no-partition variant. Row collection and addFactsRows are inherited
 * unchanged.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalPartitions;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class N_StorageFactPageBatchInfoTP extends N_StorageFactPageBatchInfoNP {
    /**
     * May be null; passed unchanged to getOrCreatePartition.
     */
    private final IOlapBuilderTablePartitionKey partitionKey;

    public N_StorageFactPageBatchInfoTP(int batchMaxRowCount, Set<Integer> indexingBaseHierarchyIndices,
                                        List<Integer> indexingHierarchyIndices, OlapMeasureMember[] measureMembers,
                                        @Nullable IOlapBuilderTablePartitionKey partitionKey,
                                        int hierarchyCount) {
        super(batchMaxRowCount, indexingBaseHierarchyIndices, indexingHierarchyIndices, measureMembers, hierarchyCount);
        this.partitionKey = partitionKey;
    }

    @Override
    public void resolvePartitions(OlapBuilderFactContext context, M_FactsLocalPartitions partitions) {
        // Unlike the parent, no cast is made here, so any M_FactsLocalPartitions implementation is
        // accepted.
        M_FactsLocalPartition partition = partitions.getOrCreatePartition(context, this.partitionKey);
        this.factsPageRef = partition.getFactsPageRef();
    }
}
