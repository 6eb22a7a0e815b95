/*
 * Groups the per-hierarchy index files of one measure group partition inside one facts table
 * directory. append sends each page task to the index for the task's hierarchy index, creating
 * that index on first use. appendToMemberBitmapCompleted closes every hierarchy file and logs the
 * total and per-hierarchy sizes. decompress then rebuilds bitmaps from each hierarchy's file in
 * turn.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_FactPageConciseBitmapArrayGutsContainer;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class N_StorageFactIndex {
  private final S_SchemaDef schemaDef;
  private final N_MeasureGroup measureGroup;
  private final String partitionName;
  private final String nameForLogs;
  private final File factsTableDirectory;
  /**
   * The map is keyed by tuple hierarchy index. On a ConcurrentHashMap, computeIfAbsent creates at
   * most one hierarchy index per key even when tasks for that key arrive concurrently. Each
   * hierarchy index still requires its appends to come in increasing row-offset order.
   */
  private final ConcurrentHashMap<Integer, N_StorageFactHierarchyIndex> hierarchies;

  public N_StorageFactIndex(S_SchemaDef schemaDef, N_MeasureGroup measureGroup, String partitionName, File factsTableDirectory) {
    this.hierarchies = new ConcurrentHashMap<>();
    this.schemaDef = schemaDef;
    this.measureGroup = measureGroup;
    this.partitionName = partitionName;
    this.nameForLogs = measureGroup.getMeasureGroupName() + "." + partitionName;
    this.factsTableDirectory = factsTableDirectory;
    if(OlapLoggers.FACTS.isDebugEnabled()) {
      OlapLoggers.FACTS.debug("[mmap] schema [" + schemaDef.getName() + "] facts index [" + nameForLogs + "] [" + factsTableDirectory.getAbsolutePath() + "]");
    }
  }

  /**
   * Appends rows from their members indices, row order kept by <code>rowOffset</code>.
   */
  public void append(N_CancellingContext context, int rowOffset, N_StorageFactPageTask task) {
    var linkType = task.getLinkType();
    var hierarchy= task.getHierarchy();
    var hierarchyIdx = task.getHierarchyIdx();

    // The link type and hierarchy of the first task seen for an index are used to create that
    // index's file; later tasks with the same index reuse it unchanged.
    var hierarchyIndex = hierarchies.computeIfAbsent(hierarchyIdx, idx -> new N_StorageFactHierarchyIndex(schemaDef, measureGroup, partitionName, factsTableDirectory, linkType, hierarchy, idx));
    hierarchyIndex.append(context, rowOffset, task);
  }

  /**
   * Completes every hierarchy index file and logs their sizes.
   */
  public void appendToMemberBitmapCompleted() {
    // Every file is completed before the sizes are summed, because sizeOf shows the real size only
    // once a file is closed.
    for(var hierarchy : hierarchies.values()) {
      hierarchy.completed();
    }

    long sizeOf = 0;
    for(var hierarchy : hierarchies.values()) {
      sizeOf += hierarchy.sizeOf();
    }

    OlapLoggers.BUILDER.warn("## storage-index - completed " + nameForLogs + " " + CdSizeUtils.format(sizeOf));

    for(var hierarchy : hierarchies.values()) {
      OlapLoggers.BUILDER.warn("##   hierarchy:" + hierarchy);
    }
  }

  /**
   * Extracts index in accordance with the specified page and loads its content into runtime maps.
   */
  public void decompress(OlapBuilderContext context, N_FactPage page, N_FactPageConciseBitmapArrayGutsContainer container) {
    long startMS = System.currentTimeMillis();

    OlapLoggers.BUILDER.warn("## storage-index - decompressing " + nameForLogs);

    // Hierarchies are decompressed one after another, in the map's iteration order.
    for(var hierarchy : hierarchies.values()) {
      hierarchy.decompress(context, page, container);
    }

    OlapLoggers.BUILDER.warn("## storage-index - decompressed  " + nameForLogs + " : " + CdTimeUtils.formatMillisEx(startMS));
  }
}
