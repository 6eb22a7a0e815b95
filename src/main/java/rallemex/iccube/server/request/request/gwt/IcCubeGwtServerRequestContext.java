/*
 * Adds the GWT request, with its id and query, to the shared server request context built from the
 * session and role permissions.
 */
package rallemex.iccube.server.request.request.gwt;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.server.request.request.common.IcCubeServerRequestContext;

/**
 * The context of a GWT (admin console) request.
 */
public class IcCubeGwtServerRequestContext extends IcCubeServerRequestContext {

  private final IcCubeGwtServerRequest request;

  public IcCubeGwtServerRequestContext(IcCubeServerSessionContext sessionContext, IcCubeGwtServerRequest request, OlapRolePermissions permissions) {
    super(sessionContext, permissions);
    this.request = request;
  }

  public IcCubeGwtServerRequest getRequest() {
    return request;
  }
}
