package rallemex.iccube.olap.component.context;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.babylon.OlapBabylonService;

import java.util.Locale;

/**
 * A request on the OLAP engine: the user's session and the permissions of the user's role.
 */
public class OlapEngineRequestContext extends OlapRuntimeContext {

  private final OlapEngineSessionContext sessionContext;
  private final OlapRolePermissions permissions;

  public OlapEngineRequestContext(OlapEngineSessionContext sessionContext, OlapRolePermissions permissions) {
    super(sessionContext.getApplicationContext());
    this.sessionContext = sessionContext;
    this.permissions = permissions;
  }

  public OlapEngineSessionContext getSessionContext() {
    return sessionContext;
  }

  public OlapRolePermissions getPermissions() {
    return permissions;
  }

  public Locale getLocale() {
    return sessionContext.getUserLocale();
  }

  public OlapBabylonService getBabylonService() {
    return new OlapBabylonService(getLocale());
  }
}
