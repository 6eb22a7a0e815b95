/*
 * Keeps the server's HTTP component under the counter name http-sessions; the component may be
 * null, so any reader of the field must allow for that.
 */
package rallemex.iccube.server.bigbrother.counters.session;

import rallemex.iccube.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.iccube.server.http.IcCubeHttpComponent;

import org.jetbrains.annotations.Nullable;

public class IcBigBrotherHttpSessionCountCounter extends IcBigBrotherCounter {

  @Nullable private final IcCubeHttpComponent httpComponent;

  public IcBigBrotherHttpSessionCountCounter(@Nullable IcCubeHttpComponent httpComponent) {
    super("http-sessions");
    this.httpComponent = httpComponent;
  }
}
