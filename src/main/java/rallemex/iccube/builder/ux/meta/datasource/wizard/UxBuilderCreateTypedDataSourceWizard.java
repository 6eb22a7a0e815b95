package rallemex.iccube.builder.ux.meta.datasource.wizard;

import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.util.List;

/**
 * The wizard creating a data source of a type: its steps, each validated by the type's own rule.
 */
public abstract class UxBuilderCreateTypedDataSourceWizard {

  private final String typeId;
  protected final List<UxBuilderWizardStep> steps;

  public UxBuilderCreateTypedDataSourceWizard(String typeId, List<UxBuilderWizardStep> steps) {
    this.typeId = typeId;
    this.steps = steps;
  }

  public abstract UxBuilderWizardValidation validate(OlapRuntimeContext context, int activeStep);
}
