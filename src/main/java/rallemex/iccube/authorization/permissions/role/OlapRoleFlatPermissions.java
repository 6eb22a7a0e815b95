/*
 * Adapts a role definition without full control to the role-permissions API. The application and
 * schema permissions are built once in the constructor and kept. The AI, dashboards and docs
 * profiles are rebuilt from the definition on each call. The ...ForUX getters return the stored
 * definition texts for display; dashboards and docs fall back to an empty text when the definition
 * has no such part. Schema life-cycle events are forwarded unchanged to the held schemas
 * permissions.
 */
package rallemex.iccube.authorization.permissions.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapRoleFlatAIProfile;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsDefinition;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.iccube.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleFlatSchemasPermissions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import org.jetbrains.annotations.Nullable;

/**
 * The permissions of a role without full control, read from the flat texts of its definition.
 */
public class OlapRoleFlatPermissions extends OlapRolePermissions {
    /**
     * Kept to answer getDefinition and to rebuild the AI, dashboards and docs profiles on demand.
     */
    private final OlapRoleDefinition roleDefinition;

    private final OlapRoleApplicationPermissions applicationsPermissions;
    private final OlapRoleFlatSchemasPermissions schemasPermissions;

    public OlapRoleFlatPermissions(OlapRoleDefinition definition) {
        super(definition.getName());

        this.roleDefinition = definition;
        // If the validated applications part is null, OlapRoleApplicationPermissions treats it as
        // editor access to every application.
        this.applicationsPermissions = new OlapRoleApplicationPermissions(definition.getValidatedApplicationsPermissions());
        // The schemas part may be null; the schemas permissions then report an empty definition,
        // and an empty definition grants no schema.
        this.schemasPermissions = new OlapRoleFlatSchemasPermissions(definition.getSchemasPermissions());
    }

    @Override
    public OlapRoleDefinition getDefinition() {
        return roleDefinition;
    }

    @Override
    public String getSchemaPermsDefinitionForUX() {
        return schemasPermissions.getDefinition();
    }

    @Override
    public String getAIPermsDefinitionForUX() {
        // Reads the validated AI profile again on every call and returns its text.
        return getAIPermissions().getDefinition();
    }

    @Override
    public String getDashboardsPermsDefinitionForUX() {
        return getDashboardsPermissions().getDefinition();
    }

    @Override
    public String getDocsPermsDefinitionForUX() {
        OlapRoleFlatDocsProfile docs = getDocsPermissions();
        // A role without a docs part gives an empty text instead of null.
        return docs == null ? "" : docs.getDefinition();
    }

    @Override
    public boolean isFullControl() {
        // Fixed false: OlapPermissionsService.createPermissions builds full-control definitions as
        // OlapRoleFullControlPermissions, not as this class.
        return false;
    }

    @Override
    public OlapRoleApplicationPermissions getApplicationPermissions() {
        return applicationsPermissions;
    }

    @Override
    public OlapRoleFlatSchemasPermissions getSchemasPermissions() {
        return schemasPermissions;
    }

    @Override
    public OlapRoleFlatAIProfile getAIPermissions() {
        // Not cached: each call asks the definition again.
        return roleDefinition.getValidatedAIPermissions();
    }

    @Override
    public OlapRoleFlatDashboardsProfile getDashboardsPermissions() {
        OlapRoleFlatDashboardsDefinition dashboards = roleDefinition.getDashboardsPermissions();
        // A missing dashboards part becomes an empty definition, which parses to no denied
        // features, so such a role is denied nothing in the dashboards editor.
        return new OlapRoleFlatDashboardsProfile(dashboards != null ? dashboards : new OlapRoleFlatDashboardsDefinition(""));
    }

    @Nullable
    @Override
    public OlapRoleFlatDocsProfile getDocsPermissions() {
        // Null when the definition has no docs part, and callers must handle that, as
        // getDocsPermsDefinitionForUX does; otherwise a new profile is built on each call.
        return roleDefinition.getDocsPermissions() == null ? null : new OlapRoleFlatDocsProfile(roleDefinition.getDocsPermissions());
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        // Each schema life-cycle handler below forwards its arguments unchanged to the schemas
        // permissions built in the constructor.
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
