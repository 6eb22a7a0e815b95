/*
 * Keeps the shared request status manager under the counter name load-request-count, which is
 * passed to the IcBigBrotherCounter constructor at construction time.
 */
package rallemex.iccube.server.bigbrother.counters.request;

import rallemex.iccube.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

public class IcBigBrotherTotalLoadRequestCountCounter extends IcBigBrotherCounter {

  private final IcCubeRequestStatusManager requestStatusManager;

  public IcBigBrotherTotalLoadRequestCountCounter(IcCubeRequestStatusManager requestStatusManager) {
    super("load-request-count");
    this.requestStatusManager = requestStatusManager;
  }
}
