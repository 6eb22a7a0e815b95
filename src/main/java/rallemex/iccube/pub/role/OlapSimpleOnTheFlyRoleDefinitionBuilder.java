/*
 * Turns a simple on-the-fly description into a role definition in one of three ways.
 * Administrators get the administrator role, and a full-control template gives a full-control role
 * with the description's AI permissions. Otherwise the role takes the template's application
 * permissions and builds its schema permissions as flat text lines from the description.
 */
package rallemex.iccube.pub.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasDefinition;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.principal.OlapPrincipal;

/**
 * Builds a role definition from a simple on-the-fly description: the template's applications,
 * the description's schemas (optionally limited to members of one hierarchy), dashboards, docs and
 * AI.
 */
public class OlapSimpleOnTheFlyRoleDefinitionBuilder implements IOlapOnTheFlyRoleDefinitionBuilder<OlapSimpleOnTheFlyRoleDescription> {

    @Override
    public OlapRoleDefinition createRoleDefinition(OlapSimpleOnTheFlyRoleDescription description, OlapPrincipal principal, OlapRoleDefinition template) {
        // A template other than the one the description names throws before anything is built.
        if (!description.getTemplateRoleName().equals(template.getName())) {
            throw new RuntimeException("internal error : inconsistent on-the-fly template role name [" + description.getTemplateRoleName() + "][" + template.getName() + "]");
        }
        // For administrators the description is ignored, and the role is named administrator
        // whatever the description's role name is.
        if (principal.isAdministrator()) {
            return new OlapRoleDefinition("administrator", true);
        }
        if (template.isFullControl()) {
            OlapRoleDefinition role = new OlapRoleDefinition(description.getRoleName(), true);
            role.setAIPermissions(description.getAI());
            return role;
        }

        OlapRoleDefinition role = new OlapRoleDefinition(description.getRoleName());
        // Only the applications come from the template; schemas, dashboards, docs and AI come from
        // the description.
        role.setApplicationsPermissions(template.getValidatedApplicationsPermissions().copy());

        StringBuilder lines = new StringBuilder();
        // A null member list gives one line per schema, and otherwise there is one line per schema
        // and member; e.g. two schemas and three members give six member lines. An empty member
        // array gives no lines for that schema.
        for (String schema : description.getSchemaNames()) {
            String[] members = description.getMembers();
            if (members == null) {
                lines.append(OlapRoleFlatSchemasDefinition.schemaLine(schema));
            } else {
                for (String member : members) {
                    lines.append(OlapRoleFlatSchemasDefinition.memberLine(schema, description.getDimensionName(), description.getHierarchyName(), member));
                }
            }
        }
        role.setSchemasPermissions(new OlapRoleFlatSchemasDefinition(lines.toString()));

        // Only this path logs; the administrator and full-control returns above log nothing.
        OlapLoggers.AUTHORIZATION.info("[auth] creating on-the-fly-role permissions for user [" + principal.getName() + "] [" + description.getRoleName() + "]");

        role.setDashboardsPermissions(description.getDashboards());
        role.setDocsPermissions(description.getDocs());
        role.setAIPermissions(description.getAI());
        return role;
    }
}
