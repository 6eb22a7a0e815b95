package rallemex.iccube.server.request.request.gvi;

import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.log.OlapRequestType;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A GVI request as the client sends it: the name of its query, its parameters ("tqx" holding the
 * client's request id) and the server's id of the request.
 */
public class IcCubeGviServerRequest {

  private final String queryName;
  private final Map<String, String> parameters;
  private final OlapRequestId requestId;

  public IcCubeGviServerRequest(String queryName, Map<String, String> parameters) {
    this.queryName = queryName;
    this.parameters = parameters;
    this.requestId = OlapRequestId.next(OlapRequestType.GVI, parameters.get("uuid"));
  }

  public String getQueryName() {
    return queryName;
  }

  public OlapRequestId getRequestId() {
    return requestId;
  }

  @Nullable
  public String getParameter(String name) {
    return parameters.get(name);
  }
}
