/*
 * Keeps the shared request status manager under the counter name other-request-count, which is
 * passed to the IcBigBrotherCounter constructor at construction time.
 */
package rallemex.iccube.server.bigbrother.counters.request;

import rallemex.iccube.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

public class IcBigBrotherTotalOtherRequestCountCounter extends IcBigBrotherCounter {

  private final IcCubeRequestStatusManager requestStatusManager;

  public IcBigBrotherTotalOtherRequestCountCounter(IcCubeRequestStatusManager requestStatusManager) {
    super("other-request-count");
    this.requestStatusManager = requestStatusManager;
  }
}
