/*
 * Holds the principal, role permissions and session context of an internal session; it hands out
 * the permissions and session context and logs when the session ends.
 */
package rallemex.iccube.embedded;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.server.context.IcCubeServerSessionContext;

/**
 * A session the engine opens for its own requests: the user, its role permissions and the session.
 */
public class IcCubeEngineUserHelper {

  private final OlapPrincipal principal;
  private final OlapRolePermissions permissions;
  private final IcCubeServerSessionContext sessionContext;

  public IcCubeEngineUserHelper(OlapPrincipal principal, OlapRolePermissions permissions, IcCubeServerSessionContext sessionContext) {
    this.principal = principal;
    this.permissions = permissions;
    this.sessionContext = sessionContext;
  }

  public IcCubeServerSessionContext getSessionContext() {
    return sessionContext;
  }

  public OlapRolePermissions getPermissions() {
    return permissions;
  }

  /**
   * Only writes a debug line with the session id and the principal's name; nothing here releases
   * the permissions or the session context.
   */
  public void onSessionDestroyed() {
    OlapLoggers.SERVER.debug("[session] internal session [" + sessionContext.getSessionId() + "] of [" + principal.getName() + "] destroyed");
  }
}
