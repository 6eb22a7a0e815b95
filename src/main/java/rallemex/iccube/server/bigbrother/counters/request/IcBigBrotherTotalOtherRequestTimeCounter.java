/*
 * Keeps the shared request status manager under the counter name other-request-time, which is
 * passed to the IcBigBrotherCounter constructor at construction time.
 */
package rallemex.iccube.server.bigbrother.counters.request;

import rallemex.iccube.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

public class IcBigBrotherTotalOtherRequestTimeCounter extends IcBigBrotherCounter {

  private final IcCubeRequestStatusManager requestStatusManager;

  public IcBigBrotherTotalOtherRequestTimeCounter(IcCubeRequestStatusManager requestStatusManager) {
    super("other-request-time");
    this.requestStatusManager = requestStatusManager;
  }
}
