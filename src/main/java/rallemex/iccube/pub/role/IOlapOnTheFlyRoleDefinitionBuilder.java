package rallemex.iccube.pub.role;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.pub.principal.OlapPrincipal;

/**
 * Creates the definition of an on-the-fly role from its description and template role.
 */
public interface IOlapOnTheFlyRoleDefinitionBuilder<D extends IOlapOnTheFlyRoleDescription<D>> {

  OlapRoleDefinition createRoleDefinition(D description, OlapPrincipal principal, OlapRoleDefinition template);
}
