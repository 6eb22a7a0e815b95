package rallemex.iccube.authorization.validation.common;

import rallemex.iccube.validation.OlapValidator;

/**
 * Base of the validators of the parts of a role definition.
 */
public abstract class OlapRoleAbstractDefinitionValidator<OWNER, ME> implements OlapValidator<OlapRoleDefinitionValidationContext, OWNER, ME> {

  @Override
  public void validate(OlapRoleDefinitionValidationContext context, OWNER owner, ME me) {
    doValidate(context, owner, me);
  }

  protected abstract void doValidate(OlapRoleDefinitionValidationContext context, OWNER owner, ME me);
}
