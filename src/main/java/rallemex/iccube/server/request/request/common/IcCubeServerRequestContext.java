/*
 * Holds what every server request shares: the session context, the role permissions, and an OLAP
 * engine request context built once from both in the constructor. The remaining getters derive
 * from the session: the application context, its configuration's server properties and AI
 * configuration, and its print service. Subclasses add the request itself.
 */
package rallemex.iccube.server.request.request.common;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.server.configuration.IcCubeServerProperties;
import rallemex.iccube.server.configuration.ai.IcCubeAIConfiguration;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.server.print.IcCubePrintComponentConfiguration;
import rallemex.iccube.server.request.processor.print.IcCubePrintService;

import org.jetbrains.annotations.Nullable;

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
    // Built eagerly, so getOlapEngineRequestContext returns the same object for the whole request;
    // sessionContext must be non-null here.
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

  /**
   * The session-less and administrator flags are read from the engine session context on each
   * call, not cached.
   */
  public boolean isSessionLess() {
    return sessionContext.getOlapEngineSessionContext().isSessionLess();
  }

  public boolean isAdministrator() {
    return sessionContext.getOlapEngineSessionContext().getPrincipal().isAdministrator();
  }

  /**
   * Full control, or the documents management application: the documents of every user.
   */
  public boolean isDocAdministrator() {
    // Either condition is enough. For example, a role without full control but with report
    // document management enabled still counts.
    return permissions.isFullControl() || permissions.getApplicationPermissions().isReportDocManagementEnabled();
  }

  public IcCubeServerProperties getServerProperties() {
    return getApplicationContext().getConfiguration().getProperties();
  }

  public IcCubeAIConfiguration getAIConfiguration() {
    return getApplicationContext().getConfiguration().getAIConfiguration();
  }

  @Nullable
  public IcCubePrintService getPrintService() {
    return getApplicationContext().getPrintService();
  }

  @Nullable
  public IcCubePrintComponentConfiguration getPrintConfiguration() {
    IcCubePrintService service = getPrintService();
    // Returns null when the application has no print service, so callers must check before using
    // the configuration.
    return service != null ? service.getConfiguration() : null;
  }

  public String getPoweredBy() {
    return getServerProperties().getPoweredBy();
  }
}
