/*
 * Pairs a GWT query with its request id. Its static helpers map the query's chatty flag to log
 * settings.
 */
package rallemex.iccube.server.request.request.gwt;

import rallemex.iccube.gwt.base.shared.comm.request.GwtQuery;
import rallemex.iccube.request.log.OlapChattyRequest;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.log.OlapRequestVerbosity;

/**
 * A GWT (admin console) request: its id and query.
 */
public class IcCubeGwtServerRequest {

  private final OlapRequestId requestId;
  private final GwtQuery query;

  public IcCubeGwtServerRequest(OlapRequestId requestId, GwtQuery query) {
    this.requestId = requestId;
    this.query = query;
  }

  /**
   * Returns an enum value rather than a boolean: CHATTY when query.isChatty() is true, otherwise
   * NOT_CHATTY.
   */
  public static OlapChattyRequest isChattyRequest(GwtQuery query) {
    return query.isChatty() ? OlapChattyRequest.CHATTY : OlapChattyRequest.NOT_CHATTY;
  }

  /**
   * Chatty requests are logged tersely.
   */
  public static OlapRequestVerbosity getVerbosity(GwtQuery query) {
    return query.isChatty() ? OlapRequestVerbosity.NORMAL : OlapRequestVerbosity.VERBOSE;
  }

  public OlapRequestId getRequestId() {
    return requestId;
  }

  public GwtQuery getQuery() {
    return query;
  }
}
