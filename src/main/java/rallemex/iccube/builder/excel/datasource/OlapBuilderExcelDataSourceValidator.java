package rallemex.iccube.builder.excel.datasource;

import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.validation.OlapBuilderBaseDataSourceValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;

/**
 * Validates an Excel data source by running the base field checks and then requiring a non-null
 * file path.
 */
public class OlapBuilderExcelDataSourceValidator extends OlapBuilderBaseDataSourceValidator {
  @Override
  protected void doValidateFields(OlapBuilderValidationContext context, IOlapBuilderDataSource dataSource) {
    super.doValidateFields(context, dataSource);
    OlapBuilderExcelDataSource myDataSource = (OlapBuilderExcelDataSource) dataSource;

    // A null path is flagged under the FILE property, after the base checks have run.
    validateNotNullField(context, OlapBuilderExcelDataSource.FILE, myDataSource.getExcelFile());
  }
}
