package rallemex.iccube.authorization.validation.common;

import rallemex.iccube.validation.OlapValidator;

/**
 * A part of a role definition that knows its validator.
 */
public interface IOlapRoleDefinitionValidationEnabled<OWNER, ME> {

  OlapValidator<OlapRoleDefinitionValidationContext, OWNER, ME> getValidator();

  /**
   * The name of the part shown beside its validation errors.
   */
  String getContextVisualId();
}
