/*
 * Base type for a role's effective permissions. It holds the role name, a random MCP context id,
 * and on-the-fly state: a flag, a last-used time and the template the role was made from.
 * Subclasses supply the definition, the UX descriptions, the schema lifecycle handlers and the
 * application, schema and AI permissions. setAsOnTheFly marks a role as on-the-fly and links its
 * schema permissions to the template's. isOnTheFlyIdlePeriodExpired measures idleness from the
 * last-used time, which resetOnTheFlyLastUsed moves forward. Static factories create the two
 * elevated full-control roles.
 */
package rallemex.iccube.authorization.permissions.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapRoleFlatAIProfile;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsDefinition;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.iccube.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Date;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public abstract class OlapRolePermissions {
    /**
     * The id is fixed when the object is created, so each permissions instance, even two with the
     * same role name, has its own MCP context.
     */
    private final String mcpContext = UUID.randomUUID().toString();
    private final String roleName;

    /**
     * These fields are written by setAsOnTheFly and resetOnTheFlyLastUsed, possibly from other
     * threads than the readers. Being volatile, new values are seen without locking.
     */
    private volatile boolean onTheFly;
    /**
     * -1 means the role was never marked on-the-fly, and such a role never counts as idle-expired.
     */
    private volatile long onTheFlyLastUsedMS = -1;

    private volatile OlapRolePermissions onTheFlyTemplate; // just for the record

    public OlapRolePermissions(String name) {
        this.roleName = name;
    }

    /**
     * Random identifier shared by all MCP requests made with this role.
     */
    public String getMCPContext() {
        return mcpContext;
    }

    public long getTotalElapsedMS() {
        // The base class reports no elapsed time, shown as 0 and "-"; subclasses can override
        // both.
        return 0L;
    }

    public String getDetailedTotalElapsedMS() {
        return "-";
    }

    /**
     * The template must not be null, because its schema permissions are read below.
     */
    public void setAsOnTheFly(OlapRolePermissions template) {
        this.onTheFly = true;
        this.onTheFlyLastUsedMS = System.currentTimeMillis();
        this.onTheFlyTemplate = template; // just for the record

        IOlapSchemasPermission schemasPerms = getSchemasPermissions();

        IOlapSchemasPermission templateSchemasPerms = onTheFlyTemplate.getSchemasPermissions();

        // This links the two schema permission objects, so this call has to follow construction of
        // both roles' schema permissions.
        schemasPerms.setAsOnTheFly(templateSchemasPerms);
    }

    public boolean isOnTheFly() {
        return onTheFly;
    }

    public long getOnTheFlyUsed() {
        return onTheFlyLastUsedMS;
    }

    /**
     * Callers invoke this on each use, to keep an active on-the-fly role from expiring.
     */
    public void resetOnTheFlyLastUsed() {
        onTheFlyLastUsedMS = System.currentTimeMillis();
    }

    public boolean isOnTheFlyIdlePeriodExpired(int idlePeriodMin) {
        if (onTheFlyLastUsedMS == -1) {
            return false;
        }

        // Example: with idlePeriodMin 30 the window is 30*60*1000 = 1,800,000 ms. A role last used
        // at 10,000 ms is expired once now reaches 1,810,000 ms.
        long nowMS = new Date().getTime();
        long expiryMS = idlePeriodMin * 60 * 1000L;
        return nowMS >= onTheFlyLastUsedMS + expiryMS;
    }

    public static OlapRolePermissions createElevatedPermissionsForBuilder() {
        // The builder role uses the builder-specific full-control schema permissions and reports
        // "(builder)" in its UX texts.
        return new OlapRoleBuilderFullControlPermissions("builder-elevated");
    }

    public static OlapRolePermissions createElevatedPermissionsForApplyPermissions() {
        // This role has a non-administrator name, so its AI permissions come from its own
        // full-control definition.
        return new OlapRoleFullControlPermissions("apply-permissions-elevated");
    }

    public String getRoleName() {
        return roleName;
    }

    public abstract OlapRoleDefinition getDefinition();

    public abstract String getSchemaPermsDefinitionForUX();
    public abstract String getAIPermsDefinitionForUX();
    public abstract String getDashboardsPermsDefinitionForUX();
    public abstract String getDocsPermsDefinitionForUX();

    public abstract void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema);
    public abstract void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo);
    public abstract void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema);
    public abstract void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information);
    public abstract void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema);
    public abstract void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);
    public abstract void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo);
    public abstract void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema);

    public abstract boolean isFullControl();

    public abstract OlapRoleApplicationPermissions getApplicationPermissions();

    public abstract IOlapSchemasPermission getSchemasPermissions();
    public abstract OlapRoleFlatAIProfile getAIPermissions();

    public OlapRoleFlatDashboardsProfile getDashboardsPermissions() {
        // By default a role gets a dashboards profile built from an empty definition. Subclasses
        // override this to apply real dashboard rules.
        return new OlapRoleFlatDashboardsProfile(new OlapRoleFlatDashboardsDefinition(""));
    }

    @Nullable
    public OlapRoleFlatDocsProfile getDocsPermissions() {
        return null;
    }

    @Override
    public String toString() {
        return roleName + " (isFullControl:" + isFullControl() + ")";
    }
}
