/*
 * Keeps the shared request status manager under the counter name mdx-request-count, which is
 * passed to the IcBigBrotherCounter constructor at construction.
 */
package rallemex.iccube.server.bigbrother.counters.request;

import rallemex.iccube.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

public class IcBigBrotherTotalMdxRequestCountCounter extends IcBigBrotherCounter {

  private final IcCubeRequestStatusManager requestStatusManager;

  public IcBigBrotherTotalMdxRequestCountCounter(IcCubeRequestStatusManager requestStatusManager) {
    super("mdx-request-count");
    this.requestStatusManager = requestStatusManager;
  }
}
