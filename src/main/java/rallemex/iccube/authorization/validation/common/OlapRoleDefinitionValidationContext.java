package rallemex.iccube.authorization.validation.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors found while validating a role definition.
 */
public class OlapRoleDefinitionValidationContext {

  private final List<String> errors = new ArrayList<>();

  public void addError(String contextVisualId, String message) {
    errors.add("[" + contextVisualId + "] " + message);
  }

  public List<String> getErrors() {
    return errors;
  }
}
