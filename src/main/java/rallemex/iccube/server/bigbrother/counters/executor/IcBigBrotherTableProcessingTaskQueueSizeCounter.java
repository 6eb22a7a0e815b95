/*
 * Keeps the same kind of table executor pool as the table-loading counter, but registers under the
 * counter name table-processing-task-queue-size passed to IcBigBrotherCounter.
 */
package rallemex.iccube.server.bigbrother.counters.executor;

import rallemex.iccube.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.iccube.builder.executor.pool.OlapBuilderTableExecutorPool;

public class IcBigBrotherTableProcessingTaskQueueSizeCounter extends IcBigBrotherCounter {

  private final OlapBuilderTableExecutorPool tableExecutorPool;

  public IcBigBrotherTableProcessingTaskQueueSizeCounter(OlapBuilderTableExecutorPool tableExecutorPool) {
    super("table-processing-task-queue-size");
    this.tableExecutorPool = tableExecutorPool;
  }
}
