/*
 * A static registry of internal requests in flight. A start call adds the request under its id and
 * a done call removes it, and each logs at debug level unless the request is chatty.
 */
package rallemex.iccube.request.log;

import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of the requests the server submits to itself while they run.
 */
public abstract class OlapRequestTracker {

  private static final Map<OlapRequestId, OlapRequestInfo> running = new ConcurrentHashMap<>();

  public static void onInternalSubmitStarted(OlapRequestInfo info) {
    running.put(info.getRequestId(), info);
    if (!info.isChatty()) {
      OlapLoggers.SERVER.debug("[request] internal " + info.getRequestId() + " started");
    }
  }

  public static void onInternalSubmitDone(OlapRequestInfo info) {
    // OlapRequestId does not override equals, so removal finds the entry only through the same id
    // instance that was passed at start.
    running.remove(info.getRequestId());
    if (!info.isChatty()) {
      OlapLoggers.SERVER.debug("[request] internal " + info.getRequestId() + " done");
    }
  }
}
