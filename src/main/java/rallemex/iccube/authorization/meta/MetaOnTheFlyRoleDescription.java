/*
 * Holds everything needed to create one user's on-the-fly role: the template name, the profile and
 * docs role names, the authorization lines, and the optional dashboards, docs and AI texts. The
 * constructor stores these fields and then derives a full name from them. It asks the shared name
 * factory for a unique role name keyed on that full name and the tenant. The builders this class
 * returns later read these values back to produce the role definition. Any call to equals or
 * hashCode throws.
 */
package rallemex.iccube.authorization.meta;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.pub.role.IOlapOnTheFlyRoleDefinitionBuilder;
import rallemex.iccube.pub.role.IOlapOnTheFlyRoleDescription;
import rallemex.iccube.pub.role.OlapOnTheFlyRoleDescriptionException;
import rallemex.iccube.pub.role.OlapOnTheFlyRoleNameFactory;

import org.jetbrains.annotations.Nullable;

public class MetaOnTheFlyRoleDescription implements IOlapOnTheFlyRoleDescription<MetaOnTheFlyRoleDescription> {
    private static final long serialVersionUID = 2926288208948960706L;

    /**
     * A single static factory serves every instance, so unique role names are handed out from one
     * shared place.
     */
    private static OlapOnTheFlyRoleNameFactory roleNameFactory = OlapOnTheFlyRoleNameFactory.INSTANCE;

    private final String templateRoleName;
    private final String roleName;
    private final String roleNameForMdxExecutionProfile;
    private final String roleNameForDocs;

    private final MetaAuthorizationLines lines;

    @Nullable
    private final String dashboards;
    @Nullable
    private final String docs;
    @Nullable
    private final String ai;

    public MetaOnTheFlyRoleDescription(String userName, String templateRoleName, String roleNameForMdxExecutionProfile, String roleNameForDocs, MetaAuthorizationDescription description, @Nullable String dashboards, @Nullable String docs) throws OlapOnTheFlyRoleDescriptionException {
        // This is the older form: it passes no tenant and no AI text, so neither appears in the
        // full role name.
        this(null, userName, templateRoleName, roleNameForMdxExecutionProfile, roleNameForDocs, description, dashboards, docs, null);
    }

    public MetaOnTheFlyRoleDescription(@Nullable String tenantName, String userName, String templateRoleName, String roleNameForMdxExecutionProfile, String roleNameForDocs, MetaAuthorizationDescription description, @Nullable String dashboards, @Nullable String docs, @Nullable String ai) throws OlapOnTheFlyRoleDescriptionException {
        // The exception carries the user name so the failure can be traced to the user whose role
        // description was rejected.
        if (templateRoleName == null) {
            throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected missing role template");
        }

        this.templateRoleName = templateRoleName;

        // The lines object is built from the description once and kept. Both the full role name
        // and the builder's schema permissions read it.
        this.lines = new MetaAuthorizationLines(description);

        this.roleNameForMdxExecutionProfile = roleNameForMdxExecutionProfile;
        this.roleNameForDocs = roleNameForDocs;

        this.dashboards = dashboards;
        this.docs = docs;
        this.ai = ai;

        // This must stay the last step, because createFullRoleName reads every field assigned
        // above. Moving it earlier would put null parts into the name.
        this.roleName = roleNameFactory.getOrCreateUniqueRoleName(tenantName, this, createFullRoleName());
    }

    /**
     * Example: template "T", profile "P", docs role "D", schemas "S", dashboards "X", docs null
     * and ai "A" give "T-P-D-S-dashboards:X-ai:A". Null optional parts are left out entirely; the
     * others are named, so the same text as dashboards or as docs gives different names.
     */
    protected String createFullRoleName() {
        StringBuilder sb = new StringBuilder(templateRoleName);
        sb.append("-").append(roleNameForMdxExecutionProfile);
        sb.append("-").append(roleNameForDocs);
        sb.append("-").append(getSchemasForFullRoleName());
        if (dashboards != null) {
            sb.append("-dashboards:").append(dashboards);
        }
        if (docs != null) {
            sb.append("-docs:").append(docs);
        }
        if (ai != null) {
            sb.append("-ai:").append(ai);
        }
        return sb.toString();
    }

    protected String getSchemasForFullRoleName() {
        // The schemas part of the full name is whatever the lines object reports. Subclasses can
        // override this to change only that part.
        return lines.getDataForFullRoleName();
    }

    @Override
    public String getNameSpace() {
        // A null or blank template gives "$META$"; a template "T" gives "$T$".
        String ns = CdStringUtils.isNotNullAndNotBlank(templateRoleName) ? templateRoleName : "META";
        return "$" + ns + "$";
    }

    @Override
    public String getTemplateRoleName() {
        return templateRoleName;
    }

    @Override
    public String getRoleName() {
        return roleName;
    }

    @Override
    public String getRoleNameForMdxExecutionProfile() {
        return roleNameForMdxExecutionProfile;
    }

    @Override
    public String getRoleNameForDocs() {
        return roleNameForDocs;
    }

    public MetaAuthorizationLines getLines() {
        return lines;
    }

    @Nullable
    public String getDashboards() {
        return dashboards;
    }

    @Nullable
    public String getDocs() {
        return docs;
    }

    @Nullable
    public String getAI() {
        return ai;
    }

    @Override
    @Deprecated
    public IOlapOnTheFlyRoleDefinitionBuilder<MetaOnTheFlyRoleDescription> createBuilder() {
        // This deprecated form always yields a builder without AI, so a full-control template
        // never gets AI permissions through it.
        return new MetaOnTheFlyRoleDefinitionBuilder(false);
    }

    @Override
    public MetaOnTheFlyRoleDefinitionBuilder createBuilder(boolean isWithAI) {
        return new MetaOnTheFlyRoleDefinitionBuilder(isWithAI);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is not meant to be used on descriptions, so both equals and hashCode fail at
        // once instead of falling back to identity.
        throw new RuntimeException("internal error : inconsistent MetaOnTheFlyRoleDescription.equals usage");
    }

    @Override
    public int hashCode() {
        throw new RuntimeException("internal error : inconsistent MetaOnTheFlyRoleDescription.equals usage");
    }
}
