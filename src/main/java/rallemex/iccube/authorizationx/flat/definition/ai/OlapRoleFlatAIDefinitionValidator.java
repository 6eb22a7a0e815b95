/*
 * Hooks OlapRoleFlatAIDefinition into the shared role-validation framework through
 * OlapRoleAbstractDefinitionValidator, with the owning OlapRoleDefinition as context. Its
 * doValidate body is empty, so this definition adds no validation issue.
 */
package rallemex.iccube.authorizationx.flat.definition.ai;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;

public class OlapRoleFlatAIDefinitionValidator
    extends OlapRoleAbstractDefinitionValidator<OlapRoleDefinition, OlapRoleFlatAIDefinition> {

  @Override
  protected void doValidate(OlapRoleDefinitionValidationContext context, OlapRoleDefinition owner, OlapRoleFlatAIDefinition me) {

  }
}
