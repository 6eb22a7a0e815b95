package rallemex.iccube.builder.ux.meta.datasource;

import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderCreateTypedDataSourceWizard;

import java.util.function.Supplier;

/**
 * A data source type as the UX offers it: its id, image and the wizard creating a source of it (a
 * new wizard each time).
 */
public class UxBuilderDataSourceType {

  private final String id;
  private final String image;
  private final Supplier<UxBuilderCreateTypedDataSourceWizard> createWizard;

  public UxBuilderDataSourceType(String id, String image, Supplier<UxBuilderCreateTypedDataSourceWizard> createWizard) {
    this.id = id;
    this.image = image;
    this.createWizard = createWizard;
  }
}
