/*
 * Represents a full-control role whose application and schema permissions are unrestricted.
 * Application permissions are the shared FULL_CONTROL constant. Schema permissions are one
 * full-control object per instance, and every schema lifecycle event is forwarded to it. The
 * definition is either created as full-control or supplied by the caller. That matters only for AI
 * permissions, which come from the definition unless the role is named "administrator". The UX
 * descriptions all read "full-control".
 */
package rallemex.iccube.authorization.permissions.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapAIFeature;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapRoleFlatAIDefinition;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapRoleFlatAIProfile;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasFullControlPermissions;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasPermissions;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Set;

public class OlapRoleFullControlPermissions extends OlapRolePermissions {
    private final OlapRoleDefinition roleDefinition;

    private final OlapRoleApplicationPermissions applicationsPermissions = OlapRoleApplicationPermissions.FULL_CONTROL;
    private final OlapRoleSchemasFullControlPermissions schemasPermissions = new OlapRoleSchemasFullControlPermissions();

    /**
     * This constructor creates its own full-control definition under the given name. The elevated
     * apply-permissions role in the base class uses it.
     */
    public OlapRoleFullControlPermissions(String name) {
        super(name);

        this.roleDefinition = new OlapRoleDefinition(name, true);
    }

    /**
     * This constructor keeps the caller's definition as it is. AI permissions for
     * non-administrator roles are then read from that definition, so it decides what AI this role
     * gets.
     */
    public OlapRoleFullControlPermissions(String name, OlapRoleDefinition definition) {
        super(name);

        this.roleDefinition = definition;
    }

    @Override
    public OlapRoleDefinition getDefinition() {
        return roleDefinition;
    }

    @Override
    public String getSchemaPermsDefinitionForUX() {
        return "full-control";
    }

    @Override
    public String getAIPermsDefinitionForUX() {
        return "full-control";
    }

    @Override
    public String getDashboardsPermsDefinitionForUX() {
        return "full-control";
    }

    @Override
    public String getDocsPermsDefinitionForUX() {
        return "full-control";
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

    /**
     * AI is the only permission here that depends on the role's identity rather than being fixed
     * full control.
     */
    @Override
    public OlapRoleFlatAIProfile getAIPermissions() {
        OlapRoleFlatAIProfile perms;

        String roleName = getRoleName();
        // The name is tested, not the definition. Only a role named exactly "administrator" gets a
        // profile built from the "-- administrator" definition that lists every OlapAIFeature
        // value.
        if ("administrator".equals(roleName)) {
            perms = new OlapRoleFlatAIProfile(new OlapRoleFlatAIDefinition("-- administrator"), Set.of(OlapAIFeature.values()));
        } else {
            // Any other name, such as "apply-permissions-elevated", gets the validated AI
            // permissions of its definition. Full control of schemas does not by itself grant AI
            // features.
            perms = roleDefinition.getValidatedAIPermissions();
        }

        return perms;
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        // The schema permissions are the only part that follows schema events. The application
        // permissions are a constant and never change.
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
