package rallemex.iccube.builder.ux.meta.common.wizard;

import rallemex.common.property.CdProperty;

import java.util.List;

/**
 * A step of a wizard: the model whose properties it edits, less the excluded ones.
 */
public class UxBuilderWizardStep {

  private final Object model;
  private final boolean validated;
  private final List<CdProperty> excludedProperties;

  /**
   * validated: the wizard validates its models when leaving the step.
   */
  public UxBuilderWizardStep(Object model, boolean validated, List<CdProperty> excludedProperties) {
    this.model = model;
    this.validated = validated;
    this.excludedProperties = excludedProperties;
  }

  public Object getModel() {
    return model;
  }
}
