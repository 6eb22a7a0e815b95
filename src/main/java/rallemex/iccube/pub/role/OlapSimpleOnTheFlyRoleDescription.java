/*
 * Describes a role built on the fly from a template role, one or more schemas, an optional
 * dimension, hierarchy and member restriction, and optional dashboards, docs and ai values. The
 * three static factories all lead to one constructor. It checks that these inputs fit together,
 * builds a canonical name with createFullRoleName and asks the shared name factory for the
 * tenant's unique role name. Every field is final and read through getters, and builders come from
 * createBuilder. equals and hashCode always throw, so instances are never compared or hashed by
 * value.
 */
package rallemex.iccube.pub.role;

import rallemex.common.utils.CdStringUtils;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public class OlapSimpleOnTheFlyRoleDescription implements IOlapOnTheFlyRoleDescription<OlapSimpleOnTheFlyRoleDescription> {
    private static final long serialVersionUID = 1871473473174333345L;

    /**
     * Shared by every instance; turns the canonical name from createFullRoleName into the unique
     * role name for a tenant.
     */
    private static OlapOnTheFlyRoleNameFactory roleNameFactory = OlapOnTheFlyRoleNameFactory.INSTANCE;

    private final String   templateRoleName;
    private final String   roleName;
    private final String   roleNameForMdxExecutionProfile;
    private final String   roleNameForDocs;
    /**
     * Holds the caller's array, trimmed in place by the constructor; it is never empty and no
     * entry is null or blank.
     */
    private final String[] schemaNames;
    /**
     * Non-null only together with hierarchyName and a non-empty members array; without a dimension
     * all three are null.
     */
    @Nullable
    private final String   dimensionName;
    @Nullable
    private final String   hierarchyName;
    @Nullable
    private final String[] members;
    @Nullable
    private final String   dashboards;
    @Nullable
    private final String   docs;
    @Nullable
    private final String   ai;

    protected OlapSimpleOnTheFlyRoleDescription(
            @Nullable String tenant,
            String userName,
            String templateRoleName,
            String roleNameForMdxExecutionProfile,
            String roleNameForDocs,
            String[] schemaNames,
            @Nullable String dimensionName, @Nullable String hierarchyName, @Nullable String[] members,
            @Nullable String dashboards,
            @Nullable String docs,
            @Nullable String ai
    ) throws OlapOnTheFlyRoleDescriptionException {
        // Checks run before any field is set, so an invalid combination throws with the user name
        // and no name is requested from the factory.
        if (templateRoleName == null) {
            throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected missing role template");
        }
        if ((schemaNames == null) || (schemaNames.length == 0)) {
            throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected missing schema");
        }

        // A null, empty or blank entry fails here; surrounding spaces on valid entries are removed
        // later.
        for (String schemaName : schemaNames) {
            if (CdStringUtils.isNullOrBlank(schemaName)) {
                throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected missing/empty schema");
            }
        }

        // With a dimension, a hierarchy and at least one member are required. For example,
        // dimension "Geo" with hierarchy "City" and members ["a"] passes, while members [] throws
        // "unexpected missing member(s)".
        if (dimensionName != null) {
            if (hierarchyName == null) {
                throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected missing hierarchy");
            }
            if ((members == null) || (members.length == 0)) {
                throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected missing member(s)");
            }

            this.templateRoleName = templateRoleName;
            // The factory is given this instance while schemaNames, members, dashboards, docs and
            // ai are still unassigned; the full name passed with it already holds all of them.
            this.roleName = roleNameFactory.getOrCreateUniqueRoleName(tenant, this, createFullRoleName(templateRoleName, schemaNames, dimensionName, hierarchyName, members, dashboards, docs, ai));
            this.schemaNames = schemaNames;
            this.dimensionName = dimensionName;
            this.hierarchyName = hierarchyName;
            this.members = members;
        }
        else {
            if (hierarchyName != null) {
                throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected hierarchy with no dimension");
            }
            // An empty members array is accepted without a dimension and is stored as null, the
            // same as a missing one.
            if ((members != null) && (members.length > 0)) {
                throw new OlapOnTheFlyRoleDescriptionException(userName, "unexpected member(s) with no dimension");
            }

            this.templateRoleName = templateRoleName;
            this.roleName = roleNameFactory.getOrCreateUniqueRoleName(tenant, this, createFullRoleName(templateRoleName, schemaNames, null, null, null, dashboards, docs, ai));
            this.schemaNames = schemaNames;
            this.dimensionName = null;
            this.hierarchyName = null;
            this.members = null;
        }

        // The field shares the caller's array, so this trim also changes the array that was passed
        // in.
        for (int ii = 0; ii < this.schemaNames.length; ++ii) {
            this.schemaNames[ii] = this.schemaNames[ii].trim();
        }

        // The execution-profile and docs role names are stored as given, without checks, and take
        // no part in the role name.
        this.roleNameForMdxExecutionProfile = roleNameForMdxExecutionProfile;
        this.roleNameForDocs = roleNameForDocs;

        this.dashboards = dashboards;
        this.docs = docs;
        this.ai = ai;
    }

    public static OlapSimpleOnTheFlyRoleDescription createForSchema(
            @Nullable String tenant,
            String userName,
            String templateRoleName,
            String roleNameForMdxExecutionProfile,
            String roleNameForDocs,
            String[] schemaNames,
            @Nullable String dashboards, @Nullable String docs, @Nullable String ai) throws OlapOnTheFlyRoleDescriptionException {
        return new OlapSimpleOnTheFlyRoleDescription(tenant, userName, templateRoleName, roleNameForMdxExecutionProfile, roleNameForDocs, schemaNames, null, null, null, dashboards, docs, ai);
    }

    public static OlapSimpleOnTheFlyRoleDescription createForMembers(
            @Nullable String tenant,
            String userName,
            String templateRoleName,
            String roleNameForMdxExecutionProfile,
            String roleNameForDocs,
            String schemaName,
            String dimensionName, String hierarchyName, String[] members,
            @Nullable String dashboards, @Nullable String docs, @Nullable String ai
    ) throws OlapOnTheFlyRoleDescriptionException {
        return new OlapSimpleOnTheFlyRoleDescription(tenant, userName, templateRoleName, roleNameForMdxExecutionProfile, roleNameForDocs, new String[]{schemaName}, dimensionName, hierarchyName, members, dashboards, docs, ai);
    }

    public static OlapSimpleOnTheFlyRoleDescription createForMembers(
            @Nullable String tenant,
            String userName,
            String templateRoleName,
            String roleNameForMdxExecutionProfile,
            String roleNameForDocs,
            String[] schemaNames,
            String dimensionName, String hierarchyName, String[] members,
            @Nullable String dashboards, @Nullable String docs, @Nullable String ai
    ) throws OlapOnTheFlyRoleDescriptionException {
        return new OlapSimpleOnTheFlyRoleDescription(tenant, userName, templateRoleName, roleNameForMdxExecutionProfile, roleNameForDocs, schemaNames, dimensionName, hierarchyName, members, dashboards, docs, ai);
    }

    /**
     * Builds the dash-joined key and leaves out null parts. For example, template "T", schemas
     * [" s2","s1"], dimension "Geo", hierarchy "City", members ["b","a"] and dashboards "d" give
     * "T-s1-s2-geo-city-a-b-dashboards:d". Dashboards, docs and ai are named, so the same text as
     * one or the other gives different names.
     */
    private static String createFullRoleName(
            String templateRoleName,
            String[] schemaNames,
            @Nullable String dimensionName, @Nullable String hierarchyName, @Nullable String[] members,
            @Nullable String dashboards,
            @Nullable String docs,
            @Nullable String ai
    ) {
        StringBuilder sb = new StringBuilder();

        sb.append(templateRoleName);

        // Trimmed and sorted on a copy, as the schema names are stored trimmed and their order
        // does not change the role.
        String[] sortedSchemaNames = new String[schemaNames.length];
        for (int ii = 0; ii < schemaNames.length; ++ii) {
            sortedSchemaNames[ii] = schemaNames[ii].trim();
        }
        Arrays.sort(sortedSchemaNames);
        for (String sortedSchemaName : sortedSchemaNames) {
            sb.append("-").append(sortedSchemaName);
        }

        // Dimension and hierarchy are lower-cased, while schema names and members keep their case,
        // so "Geo" and "geo" give the same name but members "A" and "a" do not.
        if (dimensionName != null) {
            sb.append("-").append(dimensionName.toLowerCase());
        }
        if (hierarchyName != null) {
            sb.append("-").append(hierarchyName.toLowerCase());
        }
        if (members != null) {
            // Sorted on a copy, so the members array kept by the instance and by the caller keeps
            // its order; ["b","a"] and ["a","b"] give the same name.
            String[] sortedMembers = new String[members.length];
            System.arraycopy(members, 0, sortedMembers, 0, members.length);
            Arrays.sort(sortedMembers);
            for (String sortedMember : sortedMembers) {
                sb.append("-").append(sortedMember);
            }
        }

        // An empty string still adds its tag, so "" gives "-dashboards:" and differs from null,
        // which adds nothing.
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

    //region public interface
    //--------------------------------------------------------------------------
    //
    //  public interface
    //
    //--------------------------------------------------------------------------

    @Override
    public String getNameSpace() {
        // The same constant for every instance, whatever its tenant or role.
        return "$OFT$";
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

    @SuppressWarnings("WeakerAccess")//public api
    public String[] getSchemaNames() {
        // Returns the stored array itself, so a change made by the caller changes this
        // description.
        return schemaNames;
    }

    @Nullable
    @SuppressWarnings("WeakerAccess")//public api
    public String getDimensionName() {
        return dimensionName;
    }

    @Nullable
    @SuppressWarnings("WeakerAccess")//public api
    public String getHierarchyName() {
        return hierarchyName;
    }

    @Nullable
    @SuppressWarnings("WeakerAccess")//public api
    public String[] getMembers() {
        // Null whenever there is no dimension, including when an empty array was passed in.
        return members;
    }

    @Nullable
    @SuppressWarnings("WeakerAccess")//public api
    public String getDashboards() {
        return dashboards;
    }

    @Nullable
    @SuppressWarnings("WeakerAccess")//public api
    public String getDocs() {
        return docs;
    }

    @Nullable
    @SuppressWarnings("WeakerAccess")//public api
    public String getAI() {
        return ai;
    }

    @Deprecated
    @Override
    public IOlapOnTheFlyRoleDefinitionBuilder<OlapSimpleOnTheFlyRoleDescription> createBuilder() {
        return new OlapSimpleOnTheFlyRoleDefinitionBuilder();
    }

    /**
     * isWithAI does not change the result; both overloads return a new builder on each call.
     */
    @Override
    public OlapSimpleOnTheFlyRoleDefinitionBuilder createBuilder(boolean isWithAI) {
        return new OlapSimpleOnTheFlyRoleDefinitionBuilder();
    }

    @Override
    public boolean equals(Object o) {
        // Any call throws, so an instance cannot serve as a key in hashed collections or be
        // compared with equals; hashCode below does the same.
        throw new RuntimeException("internal error : inconsistent OlapOnTheFlyRoleDescription.equals usage");
    }

    @Override
    public int hashCode() {
        throw new RuntimeException("internal error : inconsistent OlapOnTheFlyRoleDescription.equals usage");
    }
    //endregion
}
