/*
 * Adds the GVI request to the shared server request context; the GVI processor reads the query
 * name, parameters and request id from it.
 */
package rallemex.iccube.server.request.request.gvi;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.server.request.request.common.IcCubeServerRequestContext;

/**
 * The context of a GVI (web reporting) request.
 */
public class IcCubeGviServerRequestContext extends IcCubeServerRequestContext {

  private final IcCubeGviServerRequest request;

  public IcCubeGviServerRequestContext(IcCubeServerSessionContext sessionContext, IcCubeGviServerRequest request, OlapRolePermissions permissions) {
    super(sessionContext, permissions);
    this.request = request;
  }

  public IcCubeGviServerRequest getRequest() {
    return request;
  }
}
