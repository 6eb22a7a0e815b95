package rallemex.iccube.authorization.definition.common;

/**
 * A part of a role definition with a name shown to the user.
 */
public interface IOlapRoleNamedDefinition {

  String getName();
}
