/*
 * Validation rule for Excel tables, run with the Excel data source and one of its table
 * definitions.
 */
package rallemex.iccube.builder.excel.datasource;

import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;

/**
 * An Excel table names the sheet it reads.
 */
public class OlapBuilderExcelDataTableValidator extends OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderExcelConnection>, IOlapBuilderDataTableDef<OlapBuilderExcelConnection>> {

  @Override
  public void validate(OlapBuilderValidationContext context, IOlapBuilderDataSource<OlapBuilderExcelConnection> dataSource,
                       IOlapBuilderDataTableDef<OlapBuilderExcelConnection> table) {
    // The cast requires each table given here to be an OlapBuilderExcelDataTable; its sheet name
    // is checked as not null under the SHEET_NAME property.
    validateNotNullField(context, OlapBuilderExcelDataTable.SHEET_NAME, ((OlapBuilderExcelDataTable) table).getSheetName());
  }
}
