/*
 * Keeps the shared request status manager under the counter name mdx-request-time, which is passed
 * to the IcBigBrotherCounter constructor at construction.
 */
package rallemex.iccube.server.bigbrother.counters.request;

import rallemex.iccube.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

public class IcBigBrotherTotalMdxRequestTimeCounter extends IcBigBrotherCounter {

  private final IcCubeRequestStatusManager requestStatusManager;

  public IcBigBrotherTotalMdxRequestTimeCounter(IcCubeRequestStatusManager requestStatusManager) {
    super("mdx-request-time");
    this.requestStatusManager = requestStatusManager;
  }
}
