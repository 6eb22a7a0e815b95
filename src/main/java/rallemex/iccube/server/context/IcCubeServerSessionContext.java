/*
 * Ties one session id and the engine's session context to the shared server application context,
 * so code handling a request can reach both per-session and server-wide state. All fields are
 * final and set at construction, and the remote address may be null.
 */
package rallemex.iccube.server.context;

import rallemex.iccube.olap.component.context.OlapEngineSessionContext;

import org.jetbrains.annotations.Nullable;

/**
 * A user's session on the server, around the OLAP engine's session.
 */
public class IcCubeServerSessionContext {

  private final IcCubeServerApplicationContext applicationContext;
  @Nullable
  private final String remoteAddress;
  private final String sessionId;
  private final OlapEngineSessionContext olapEngineSessionContext;

  public IcCubeServerSessionContext(IcCubeServerApplicationContext applicationContext, @Nullable String remoteAddress, String sessionId, OlapEngineSessionContext olapEngineSessionContext) {
    this.applicationContext = applicationContext;
    this.remoteAddress = remoteAddress;
    this.sessionId = sessionId;
    this.olapEngineSessionContext = olapEngineSessionContext;
  }

  public IcCubeServerApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public String getSessionId() {
    return sessionId;
  }

  public OlapEngineSessionContext getOlapEngineSessionContext() {
    return olapEngineSessionContext;
  }
}
