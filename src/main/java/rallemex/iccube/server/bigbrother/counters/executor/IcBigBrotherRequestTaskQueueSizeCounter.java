/*
 * Keeps the server's request task executor under the counter name request-task-queue-size, which
 * is passed to the IcBigBrotherCounter constructor.
 */
package rallemex.iccube.server.bigbrother.counters.executor;

import rallemex.iccube.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.iccube.server.request.executor.IcCubeServerTaskExecutor;

public class IcBigBrotherRequestTaskQueueSizeCounter extends IcBigBrotherCounter {

  private final IcCubeServerTaskExecutor taskExecutor;

  public IcBigBrotherRequestTaskQueueSizeCounter(IcCubeServerTaskExecutor taskExecutor) {
    super("request-task-queue-size");
    this.taskExecutor = taskExecutor;
  }
}
