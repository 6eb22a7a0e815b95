/*
 * Error codes raised while reading Excel data, from opening the file down to single cells and
 * formula evaluation.
 */
package rallemex.iccube.builder.excel.errors;

import rallemex.iccube.builder.errors.IOlapBuilderErrorCode;

public enum OlapExcelBuilderErrorCode implements IOlapBuilderErrorCode {
  EXCEL_FILE_NOT_FOUND,
  EXCEL_FILE_READING_ERROR,
  EXCEL_FILE_INCORRECT_CONTENT,
  EXCEL_SHEET_NOT_FOUND,
  EXCEL_SHEET_IS_EMPTY,
  EXCEL_COLUMN_NAME_IS_EMPTY,
  EXCEL_INCORRECT_CELL_TYPE_FOR_COLUMN,
  EXCEL_UNSUPPORTED_CELL_TYPE,
  EXCEL_FORMULA_EVALUATION_EXCEPTION,
}
