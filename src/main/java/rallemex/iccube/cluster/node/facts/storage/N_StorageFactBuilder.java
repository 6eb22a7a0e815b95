/*
 * Builds fact page batches that also carry the base-hierarchy tuple indices of every resolved
 * indexing dimension. The constructor collects those indices once, after the superclass
 * constructor has run. Each of the three batch factories (no partition, table partition, level
 * partition) passes that same set to the matching storage batch class, along with the inherited
 * indexing indices and measure members. Range links with a two-element key are resolved directly
 * on the dimension's base hierarchy; every other lookup goes to the superclass.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactBuilder;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchInfo;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class N_StorageFactBuilder extends OlapBuilderFactBuilder {
  /**
   * Tuple dimensionality indices of the base hierarchies of resolvedDimensions. Because this is a
   * set, two dimensions with the same index give one entry. It is filled only in the constructor
   * and then handed to every batch info that is created.
   */
  private final Set<Integer> indexingBaseHierarchyIndices = new HashSet<>();

  public N_StorageFactBuilder(OlapBuilderContext context, OlapRegularCube dynamicCube, OlapBuilderFacts builderFacts) {
    super(context, dynamicCube, builderFacts);

    // This reads resolvedDimensions, so it depends on super(...) having filled that field before
    // the loop runs.
    for(var indexingDimension : resolvedDimensions) {
      var hierarchy = indexingDimension.getBaseHierarchy();
      indexingBaseHierarchyIndices.add(hierarchy.getTupleDimensionalityIndex());
    }
  }

  protected boolean forKeyMemberIndexOnly() {
    return true;
  }

  @Nullable
  @Override
  protected OlapMember[] lookupMemberBySingleKeyRange(IOlapBuilderDataViewLinksDef link, OlapDimension dimension, OlapLevel indexingLevel, Object key) {
    var type = link.getType();

    // The direct range lookup is used only for a RANGE_FROM_TO link whose key is an array
    // (primitive or object, hence java.lang.reflect.Array) of exactly two elements, such as the
    // pair {10, 20}; the whole pair is passed on. A non-array key, an array of any other length,
    // or another link type falls through to the superclass.
    if(type == OlapBuilderDataViewLinksType.RANGE_FROM_TO && key.getClass().isArray() && Array.getLength(key) == 2) {
      var hierarchy = dimension.getBaseHierarchy();
      return hierarchy.lookupMemberByRangeEx(indexingLevel, key);
    }
    return super.lookupMemberBySingleKeyRange(link, dimension, indexingLevel, key);
  }

  @Override
  protected N_FactPageBatchInfo createFactPageBatchInfoNP(int batchMaxRowCount, int hierarchyCount) {
    // The three factories pass the same indices and measure members and differ only in partition
    // data: none here, a table partition key that may be null, or a partitioning dimension, its
    // index and level.
    return new N_StorageFactPageBatchInfoNP(batchMaxRowCount, indexingBaseHierarchyIndices, indexingHierarchyIndicesAndM2M, resolvedMeasureMembers, hierarchyCount);
  }

  @Override
  protected N_FactPageBatchInfo createFactPageBatchInfoTP(int batchMaxRowCount, @Nullable IOlapBuilderTablePartitionKey partitionKey, int hierarchyCount) {
    return new N_StorageFactPageBatchInfoTP(batchMaxRowCount, indexingBaseHierarchyIndices, indexingHierarchyIndicesAndM2M, resolvedMeasureMembers, partitionKey, hierarchyCount);
  }

  @Override
  protected N_FactPageBatchInfo createFactPageBatchInfoLP(int batchMaxRowCount, OlapDimension partitioningDimension, int partitioningDimensionIndex, OlapLevel partitioningLevel, int hierarchyCount) {
    return new N_StorageFactPageBatchInfoLP(batchMaxRowCount, indexingBaseHierarchyIndices, indexingHierarchyIndicesAndM2M, resolvedMeasureMembers, partitioningDimension, partitioningDimensionIndex, partitioningLevel, hierarchyCount);
  }

  @Override
  public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
    super.onTableProcessingCompleted(context, tabularData);
  }

  @Override
  public void onTableProcessingPartitionCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData, IOlapBuilderTablePartitionKey partition) {
    super.onTableProcessingPartitionCompleted(context, tabularData, partition);
  }

}
