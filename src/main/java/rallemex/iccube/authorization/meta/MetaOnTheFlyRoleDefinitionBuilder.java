/*
 * Builds the role definition for a user's on-the-fly role from a meta description and the template
 * role it names. createRoleDefinition first checks that the template passed in is the one the
 * description names, then picks one of three shapes. An administrator principal gets a
 * full-control role named "administrator". A full-control template gives a full-control role under
 * the on-the-fly name. Any other template gives a restricted role: its application permissions
 * come from the template, and its schemas, dashboards, docs and AI come from the description.
 */
package rallemex.iccube.authorization.meta;

import rallemex.iccube.authorization.definition.application.OlapRoleApplicationsDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.iccube.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasDefinition;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.role.IOlapOnTheFlyRoleDefinitionBuilder;

public class MetaOnTheFlyRoleDefinitionBuilder implements IOlapOnTheFlyRoleDefinitionBuilder<MetaOnTheFlyRoleDescription> {
    private final boolean isWithAI;

    public MetaOnTheFlyRoleDefinitionBuilder(boolean isWithAI) {
        this.isWithAI = isWithAI;
    }

    @Override
    public OlapRoleDefinition createRoleDefinition(MetaOnTheFlyRoleDescription onTheFlyRoleDescription, OlapPrincipal principal, OlapRoleDefinition template) {
        // A mismatch means the caller paired a description with the wrong template, so the method
        // throws rather than build a role from inconsistent inputs.
        String templateRoleName = onTheFlyRoleDescription.getTemplateRoleName();
        String existingRoleName = template.getName();
        if (!templateRoleName.equals(existingRoleName)) {
            throw new RuntimeException("internal error : inconsistent on-the-fly template role name [" + templateRoleName + "][" + existingRoleName + "]");
        }

        String roleName = onTheFlyRoleDescription.getRoleName();

        // This check comes after the template check, so a mismatched template still throws for an
        // administrator. The description's role name is ignored here.
        if (principal.isAdministrator()) {
            return new OlapRoleDefinition("administrator", true);
        }

        if (template.isFullControl()) {
            OlapRoleDefinition role = new OlapRoleDefinition(roleName, true);
            // AI permissions are copied only when the builder was created with AI enabled.
            // Otherwise the full-control role keeps whatever AI default the definition has.
            if (isWithAI) {
                role.setAIPermissions(onTheFlyRoleDescription.getAI());
            }
            return role;
        }

        OlapRoleDefinition role = new OlapRoleDefinition(roleName);

        // The template contributes only its validated application permissions. Everything set
        // after this comes from the description.
        OlapRoleApplicationsDefinition applications = template.getValidatedApplicationsPermissions().copy();
        role.setApplicationsPermissions(applications);

        MetaAuthorizationLines lines = onTheFlyRoleDescription.getLines();
        IOlapRoleSchemasDefinition schemas = new OlapRoleFlatSchemasDefinition(lines.getLines());
        role.setSchemasPermissions(schemas);

        String dashboards = onTheFlyRoleDescription.getDashboards();
        String docs = onTheFlyRoleDescription.getDocs();
        String ai = onTheFlyRoleDescription.getAI();

        // The check avoids building the log strings when info logging is off.
        if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
            OlapLoggers.AUTHORIZATION.info("[auth] creating on-the-fly-role permissions for user [" + principal.getName() + "] [" + onTheFlyRoleDescription.getRoleName() + "] from meta definition");
            OlapLoggers.AUTHORIZATION.info("[auth]    dashboards: [" + dashboards + "]");
            OlapLoggers.AUTHORIZATION.info("[auth]          docs: [" + docs + "]");
            OlapLoggers.AUTHORIZATION.info("[auth]            ai: [" + ai + "]");
        }

        role.setDashboardsPermissions(dashboards);
        role.setDocsPermissions(docs);
        // Unlike the full-control branch, AI is set here whatever isWithAI is, and it may be null.
        role.setAIPermissions(ai);
        return role;
    }
}
