/*
 * Carries one request on the OLAP engine: it wraps the user's session context and the role
 * permissions given at construction, and hands both out through getters. User, name, tenant and
 * locale come from the session. Role name and application or schema permissions come from the
 * permissions object. Each request context owns a fresh naming context and passes itself to the
 * schemas permissions when asking for one schema's permissions.
 */
package rallemex.iccube.olap.component.context;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.olap.component.naming.OlapRequestNamesContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.tenant.OlapTenant;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A request on the OLAP engine: the user's session and the permissions of the user's role.
 */
public class OlapEngineRequestContext extends OlapRuntimeContext {

  private final OlapEngineSessionContext sessionContext;
  private final OlapRolePermissions permissions;
  private final OlapRequestNamesContext nameContext = new OlapRequestNamesContext();

  public OlapEngineRequestContext(OlapEngineSessionContext sessionContext, OlapRolePermissions permissions) {
    // The runtime context is built on the session's application context, so both return the same
    // engine application.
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
    // A new service is built on every call, bound to the session's user locale at that moment.
    return new OlapBabylonService(getLocale());
  }

  public OlapPrincipal getUser() {
    return sessionContext.getPrincipal();
  }

  public String getUserName() {
    return getUser().getName();
  }

  @Nullable
  public OlapTenant getUserTenant() {
    return getUser().getTenant();
  }

  public String getUserRoleName() {
    return permissions.getRoleName();
  }

  public OlapRoleApplicationPermissions getApplicationPermissions() {
    return permissions.getApplicationPermissions();
  }

  public IOlapSchemasPermission getSchemasPermissions() {
    return permissions.getSchemasPermissions();
  }

  /**
   * The permissions of the role on the schema (seeing no member when the role may not see it).
   */
  public IOlapSchemaPermission getSchemaPermissions(OlapSchema schema) {
    // Passing false for authorizedOnly means a schema the role may not see yields permissions that
    // see no member instead of null.
    return getSchemasPermissions().getSchemaPermissions(this, schema, false);
  }

  public OlapRequestNamesContext getNameContext() {
    return nameContext;
  }

  /**
   * The locale numbers are formatted in: the one given, or the user's for the root locale.
   */
  public Locale getLocaleForFormattingNumeric(Locale locale) {
    // Only the language is tested: Locale.ROOT, or any locale with an empty language, falls back
    // to the user's locale; Locale.FRENCH is returned as given.
    return locale.getLanguage().isEmpty() ? getLocale() : locale;
  }
}
