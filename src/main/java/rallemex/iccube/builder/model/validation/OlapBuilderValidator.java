package rallemex.iccube.builder.model.validation;

import rallemex.common.property.CdProperty;
import rallemex.iccube.validation.OlapValidator;

import org.jetbrains.annotations.Nullable;

/**
 * Validates a part (ME) of a builder definition that belongs to an owner.
 */
public abstract class OlapBuilderValidator<OWNER, ME> implements OlapValidator<OlapBuilderValidationContext, OWNER, ME> {

  /**
   * A null or blank value of the property is an error.
   */
  protected void validateNotNullField(OlapBuilderValidationContext context, CdProperty property, @Nullable Object value) {
    if (value == null || (value instanceof String text && text.isBlank())) {
      context.addError("[" + property + "] is mandatory");
    }
  }
}
