/*
 * Base for a role's schema access. getSchemaPermissions asks the subclass hook getSchemaPermission
 * about one schema. When the hook denies the schema, the answer depends on authorizedOnly: null
 * when it is true, otherwise a permission whose filter rejects every member. The life-cycle
 * handlers are empty here for subclasses to override. setAsOnTheFly marks the permissions as
 * belonging to an on-the-fly role.
 */
package rallemex.iccube.authorizationx.permissions.schemas;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.entity.permissions.OlapSchemaPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the schemas permissions of a role. Permissions that depend on a schema's content resolve
 * it on the life-cycle events; the base has nothing to resolve.
 */
public abstract class OlapRoleSchemasPermissions implements IOlapSchemasPermission {

  /**
   * Volatile, so a mark set by setAsOnTheFly on one thread is visible to threads that read it
   * later.
   */
  private volatile boolean onTheFly;
  @Nullable
  private volatile IOlapSchemasPermission onTheFlyTemplate; // just for the record

  @Override
  public void setAsOnTheFly(IOlapSchemasPermission template) {
    this.onTheFly = true;
    this.onTheFlyTemplate = template;
  }

  @Override
  public void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
  }

  @Override
  public void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
  }

  @Override
  public void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema) {
  }

  @Override
  public void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information) {
  }

  @Override
  public void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
  }

  @Override
  public void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
  }

  @Override
  public void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
  }

  @Override
  public void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema) {
  }

  @Nullable
  @Override
  public IOlapSchemaPermission getSchemaPermissions(OlapEngineRequestContext requestContext, OlapSchema schema, boolean authorizedOnly) {
    IOlapSchemaPermission permission = getSchemaPermission(schema);
    // With authorizedOnly false, a denied schema still yields a permission object, but its filter
    // accepts no member, so callers never see null in that mode.
    if (permission == null && !authorizedOnly) {
      return new OlapSchemaPermission(new OlapMemberFilter(member -> false));
    }
    return permission;
  }

  /**
   * Every member of every schema; null when the role may not see the schema.
   */
  @Nullable
  protected IOlapSchemaPermission getSchemaPermission(OlapSchema schema) {
    // The default grants every member of any schema; OlapRoleFlatSchemasPermissions overrides this
    // to grant only what its lines name.
    return OlapSchemaPermission.ALL;
  }
}
