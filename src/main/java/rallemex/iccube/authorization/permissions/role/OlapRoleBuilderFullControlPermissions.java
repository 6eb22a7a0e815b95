/*
 * Gives the elevated builder context unrestricted permissions. Application permissions are the
 * shared FULL_CONTROL constant. Schema permissions are a builder-specific full-control object, and
 * every schema lifecycle event is forwarded to it unchanged. The definition is created
 * full-control under the same name, and every UX description reads "full-control (builder)". AI
 * permissions are built empty on each call. Dashboards and docs keep the base-class defaults.
 */
package rallemex.iccube.authorization.permissions.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapRoleFlatAIDefinition;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapRoleFlatAIProfile;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleBuilderSchemasFullControlPermissions;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasPermissions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

public class OlapRoleBuilderFullControlPermissions extends OlapRolePermissions {
    private final OlapRoleDefinition roleDefinition;

    /**
     * Both permission objects are created once per instance and returned as-is by the getters. All
     * calls on one role therefore see the same schema-permission state.
     */
    private final OlapRoleApplicationPermissions applicationsPermissions = OlapRoleApplicationPermissions.FULL_CONTROL;
    private final OlapRoleBuilderSchemasFullControlPermissions schemasPermissions = new OlapRoleBuilderSchemasFullControlPermissions();

    public OlapRoleBuilderFullControlPermissions(String name) {
        super(name);

        // The definition is built here rather than passed in, so this role's definition is always
        // full-control and carries the role's own name.
        this.roleDefinition = new OlapRoleDefinition(name, true);
    }

    @Override
    public OlapRoleDefinition getDefinition() {
        return roleDefinition;
    }

    @Override
    public String getSchemaPermsDefinitionForUX() {
        // The four UX texts are fixed strings and ignore the definition. The "(builder)" suffix
        // distinguishes this role in the UI from the plain full-control role.
        return "full-control (builder)";
    }

    @Override
    public String getAIPermsDefinitionForUX() {
        return "full-control (builder)";
    }

    @Override
    public String getDashboardsPermsDefinitionForUX() {
        return "full-control (builder)";
    }

    @Override
    public String getDocsPermsDefinitionForUX() {
        return "full-control (builder)";
    }

    @Override
    public boolean isFullControl() {
        return true;
    }

    @Override
    public OlapRoleApplicationPermissions getApplicationPermissions() {
        return applicationsPermissions;
    }

    @Override
    public OlapRoleSchemasPermissions getSchemasPermissions() {
        return schemasPermissions;
    }

    @Override
    public OlapRoleFlatAIProfile getAIPermissions() {
        // A new profile is built from an empty definition on each call, with no feature set
        // passed. This differs from the administrator case in the plain full-control role, which
        // grants every feature.
        return new OlapRoleFlatAIProfile(new OlapRoleFlatAIDefinition(""));
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        // Each lifecycle method passes its event straight to the schema permissions. Those
        // permissions are the only state here that changes as schemas load, unload or change
        // partitions.
        schemasPermissions.onSchemaLoaded(requestContext, schema);
    }

    @Override
    public void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
        schemasPermissions.onSchemaIncrLoaded(requestContext, schema, incrLoadInfo);
    }

    @Override
    public void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema) {
        schemasPermissions.onSchemaIncrLoadedOnError(requestContext, schema);
    }

    @Override
    public void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information) {
        schemasPermissions.onSchemaScriptStatementApplied(requestContext, schema, information);
    }

    @Override
    public void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        schemasPermissions.onSchemaUnloaded(requestContext, schema);
    }

    @Override
    public void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        schemasPermissions.onSchemaPartitionsUnloaded(requestContext, schema, unloadPartitionsInfo);
    }

    @Override
    public void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        schemasPermissions.onSchemaPartitionsLoaded(requestContext, schema, loadPartitionsInfo);
    }

    @Override
    public void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema) {
        schemasPermissions.onSchemaPartitionsLoadError(requestContext, schema);
    }
}
