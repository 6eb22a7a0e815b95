/*
 * Keeps the table executor pool of the OLAP builder under the counter name
 * table-loading-task-queue-size, which is passed to the IcBigBrotherCounter constructor.
 */
package rallemex.iccube.server.bigbrother.counters.executor;

import rallemex.iccube.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.iccube.builder.executor.pool.OlapBuilderTableExecutorPool;

public class IcBigBrotherTableLoadingTaskQueueSizeCounter extends IcBigBrotherCounter {

  private final OlapBuilderTableExecutorPool tableExecutorPool;

  public IcBigBrotherTableLoadingTaskQueueSizeCounter(OlapBuilderTableExecutorPool tableExecutorPool) {
    super("table-loading-task-queue-size");
    this.tableExecutorPool = tableExecutorPool;
  }
}
