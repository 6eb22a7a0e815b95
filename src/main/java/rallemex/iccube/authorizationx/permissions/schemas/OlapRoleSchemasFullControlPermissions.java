package rallemex.iccube.authorizationx.permissions.schemas;

/**
 * Every schema, cube and member, whatever the schema holds.
 */
public class OlapRoleSchemasFullControlPermissions extends OlapRoleSchemasPermissions {
}
