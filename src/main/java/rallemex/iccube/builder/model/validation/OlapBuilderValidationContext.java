package rallemex.iccube.builder.model.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors found while validating a definition.
 */
public class OlapBuilderValidationContext {

  private final List<String> errors = new ArrayList<>();

  public void addError(String error) {
    errors.add(error);
  }

  public List<String> getErrors() {
    return errors;
  }
}
