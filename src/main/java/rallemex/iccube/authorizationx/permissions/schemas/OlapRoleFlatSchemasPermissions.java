package rallemex.iccube.authorizationx.permissions.schemas;

import rallemex.iccube.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;

import org.jetbrains.annotations.Nullable;

/**
 * The schemas permissions of a role that has no full control, from its flat definition.
 */
public class OlapRoleFlatSchemasPermissions extends OlapRoleSchemasPermissions {

  @Nullable
  private final IOlapRoleSchemasDefinition definition;

  public OlapRoleFlatSchemasPermissions(@Nullable IOlapRoleSchemasDefinition definition) {
    this.definition = definition;
  }

  public String getDefinition() {
    return definition == null ? "" : definition.getDefinition();
  }
}
