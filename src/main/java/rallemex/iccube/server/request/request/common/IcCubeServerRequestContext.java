package rallemex.iccube.server.request.request.common;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.context.IcCubeServerSessionContext;

/**
 * A request on the server (GWT, UX or GVI): the user's session and the permissions of the user's
 * role, around the OLAP engine's request context.
 */
public abstract class IcCubeServerRequestContext {

  private final IcCubeServerSessionContext sessionContext;
  private final OlapRolePermissions permissions;
  private final OlapEngineRequestContext olapEngineRequestContext;

  protected IcCubeServerRequestContext(IcCubeServerSessionContext sessionContext, OlapRolePermissions permissions) {
    this.sessionContext = sessionContext;
    this.permissions = permissions;
    this.olapEngineRequestContext = new OlapEngineRequestContext(sessionContext.getOlapEngineSessionContext(), permissions);
  }

  public IcCubeServerSessionContext getSessionContext() {
    return sessionContext;
  }

  public IcCubeServerApplicationContext getApplicationContext() {
    return sessionContext.getApplicationContext();
  }

  public OlapRolePermissions getCurrentPermissions() {
    return permissions;
  }

  public OlapEngineRequestContext getOlapEngineRequestContext() {
    return olapEngineRequestContext;
  }
}
