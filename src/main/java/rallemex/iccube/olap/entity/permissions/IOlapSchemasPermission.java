package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import org.jetbrains.annotations.Nullable;

/**
 * The permissions of a role on the schemas; told of each schema life-cycle event.
 */
public interface IOlapSchemasPermission {

  /**
   * Marks these permissions as those of an on-the-fly role created from the template's.
   */
  void setAsOnTheFly(IOlapSchemasPermission template);

  void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema);

  void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo);

  void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema);

  void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information);

  void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema);

  void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);

  void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo);

  void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema);

  /**
   * The permissions of the role on the schema. For a schema the role may not see: null when
   * authorizedOnly, else permissions that see no member.
   */
  @Nullable
  IOlapSchemaPermission getSchemaPermissions(OlapEngineRequestContext requestContext, OlapSchema schema, boolean authorizedOnly);
}
