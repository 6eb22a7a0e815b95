package rallemex.iccube.builder.ux.meta.datasource.wizard;

import rallemex.common.property.CdProperty;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;

import java.util.List;

/**
 * The steps of the data source creation wizards.
 */
public abstract class UxBuilderCreateDataSourceWizardSteps {

  /**
   * The name and description step.
   */
  public static UxBuilderWizardStep name() {
    return new UxBuilderWizardStep(new UxBuilderDataSourceNameForm(), true, List.of());
  }

  /**
   * A step editing the model's properties but the excluded ones.
   */
  public static UxBuilderWizardStep propsExclude(boolean validated, Object model, CdProperty... excluded) {
    return new UxBuilderWizardStep(model, validated, List.of(excluded));
  }
}
