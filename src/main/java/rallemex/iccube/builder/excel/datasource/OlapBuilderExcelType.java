/*
 * Maps each kind of Excel cell to the builder column type its values are read as.
 */
package rallemex.iccube.builder.excel.datasource;

import rallemex.iccube.builder.type.OlapBuilderInputType;

/**
 * The type of an Excel cell, and the column type it gives.
 */
public enum OlapBuilderExcelType {
  EXCEL_NUMERIC(OlapBuilderInputType.DOUBLE),
  EXCEL_DATE(OlapBuilderInputType.DATETIME),
  EXCEL_STRING(OlapBuilderInputType.STRING),
  EXCEL_BOOLEAN(OlapBuilderInputType.BOOLEAN),
  /**
   * Blank and undefined cells fall back to STRING, the same as text cells.
   */
  EXCEL_BLANK(OlapBuilderInputType.STRING),
  EXCEL_UNDEFINED(OlapBuilderInputType.STRING);

  private final OlapBuilderInputType type;

  OlapBuilderExcelType(OlapBuilderInputType type) {
    this.type = type;
  }

  public OlapBuilderInputType getType() {
    return type;
  }
}
