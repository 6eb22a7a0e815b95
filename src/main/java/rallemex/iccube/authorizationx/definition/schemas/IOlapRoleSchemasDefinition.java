package rallemex.iccube.authorizationx.definition.schemas;

/**
 * Role permission on the schemas, kept as the text that defines it.
 */
public interface IOlapRoleSchemasDefinition {

  String getDefinition();
}
