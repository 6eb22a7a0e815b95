/*
 * A monitoring counter with the fixed name mdx-task-queue-size that keeps the MDX executors
 * manager it reads from.
 */
package rallemex.iccube.server.bigbrother.counters.executor;

import rallemex.iccube.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutorsManager;

public class IcBigBrotherMdxTaskQueueSizeCounter extends IcBigBrotherCounter {

  private final OlapMdxExecutorsManager mdxExecutorsManager;

  public IcBigBrotherMdxTaskQueueSizeCounter(OlapMdxExecutorsManager mdxExecutorsManager) {
    super("mdx-task-queue-size");
    this.mdxExecutorsManager = mdxExecutorsManager;
  }
}
