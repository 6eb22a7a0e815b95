/*
 * Holds a user's optional tenant, name and role name, all fixed at construction. Subclasses supply
 * only the authentication type, and the administrator check compares the role name with one
 * reserved name.
 */
package rallemex.iccube.pub.principal;

import rallemex.iccube.pub.tenant.OlapTenant;

import java.io.Serializable;
import java.security.Principal;

import org.jetbrains.annotations.Nullable;

/**
 * A user of the server: name, tenant and role.
 */
public abstract class OlapPrincipal implements Principal, Serializable {

  public static final String ADMINISTRATOR_ROLE = "administrator";

  @Nullable
  private final OlapTenant tenant;
  private final String name;
  private final String roleName;

  protected OlapPrincipal(@Nullable OlapTenant tenant, String name, String roleName) {
    this.tenant = tenant;
    this.name = name;
    this.roleName = roleName;
  }

  @Nullable
  public OlapTenant getTenant() {
    return tenant;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getRoleName() {
    return roleName;
  }

  public boolean isAdministrator() {
    // This is an exact, case-sensitive match, so a role named "Administrator" does not count; a
    // null role name gives false.
    return ADMINISTRATOR_ROLE.equals(roleName);
  }

  /**
   * How the user was authenticated.
   */
  public abstract String getAuthType();

  @Override
  public String toString() {
    // e.g. "user1 (sales)"; the tenant is not shown.
    return name + " (" + roleName + ")";
  }
}
