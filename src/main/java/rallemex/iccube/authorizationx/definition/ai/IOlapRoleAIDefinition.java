/*
 * Contract for a role's AI permission definition: its raw text, a copy of itself, and value
 * equality, validated against the owning OlapRoleDefinition through the inherited validation
 * interface.
 */
package rallemex.iccube.authorizationx.definition.ai;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;

public interface IOlapRoleAIDefinition<AI_DEF extends IOlapRoleAIDefinition> extends IOlapRoleDefinitionValidationEnabled<OlapRoleDefinition, AI_DEF> {
  public IOlapRoleAIDefinition<AI_DEF> copy();

  String getDefinition();

  @Override
  public boolean equals(Object o);

  @Override
  public int hashCode();
}
