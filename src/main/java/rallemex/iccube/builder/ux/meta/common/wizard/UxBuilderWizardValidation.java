package rallemex.iccube.builder.ux.meta.common.wizard;

/**
 * A successful validation of a wizard's step (the step index).
 */
public class UxBuilderWizardValidation {

  private final int step;

  public UxBuilderWizardValidation(int step) {
    this.step = step;
  }
}
