/*
 * A principal for the server's own work that reports its auth type as "internal" and appends an
 * optional description to the usual name and role text.
 */
package rallemex.iccube.pub.principal;

import rallemex.iccube.pub.tenant.OlapTenant;

import org.jetbrains.annotations.Nullable;

/**
 * A user the server itself acts as (e.g. for its own internal requests).
 */
public class OlapInternalPrincipal extends OlapPrincipal {

  @Nullable
  private final String description;

  public OlapInternalPrincipal(@Nullable OlapTenant tenant, String name, String roleName, @Nullable String description) {
    super(tenant, name, roleName);
    this.description = description;
  }

  @Override
  public String getAuthType() {
    return "internal";
  }

  @Override
  public String toString() {
    // e.g. name system, role administrator and description reload give "system (administrator) :
    // reload".
    return description == null ? super.toString() : super.toString() + " : " + description;
  }
}
