package rallemex.iccube.authorizationx.permissions.schemas;

/**
 * Full control on the schemas for the builder's own (elevated) requests.
 */
public class OlapRoleBuilderSchemasFullControlPermissions extends OlapRoleSchemasFullControlPermissions {
}
