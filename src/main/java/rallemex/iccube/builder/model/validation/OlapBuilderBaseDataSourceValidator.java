/*
 * Validation for any data source: validate ignores the owner and hands the field checks to
 * doValidateFields, which subclasses can override to add their own.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;

/**
 * The raw IOlapBuilderDataSource type lets one validator serve sources of any connection type.
 */
@SuppressWarnings("rawtypes")
public class OlapBuilderBaseDataSourceValidator extends OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderDataSource> {

  @Override
  public void validate(OlapBuilderValidationContext context, IOlapBuilderValidationEnabled owner, IOlapBuilderDataSource dataSource) {
    doValidateFields(context, dataSource);
  }

  /**
   * Every data source has a name.
   */
  protected void doValidateFields(OlapBuilderValidationContext context, IOlapBuilderDataSource dataSource) {
    validateNotNullField(context, OlapBuilderBaseDataSource.NAME, dataSource.getName());
  }
}
