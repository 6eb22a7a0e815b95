/*
 * Keeps the shared request status manager under the counter name load-request-time, which is
 * passed to the IcBigBrotherCounter constructor at construction.
 */
package rallemex.iccube.server.bigbrother.counters.request;

import rallemex.iccube.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

public class IcBigBrotherTotalLoadRequestTimeCounter extends IcBigBrotherCounter {

  private final IcCubeRequestStatusManager requestStatusManager;

  public IcBigBrotherTotalLoadRequestTimeCounter(IcCubeRequestStatusManager requestStatusManager) {
    super("load-request-time");
    this.requestStatusManager = requestStatusManager;
  }
}
