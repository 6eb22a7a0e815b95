package rallemex.iccube.builder.model.def;

import org.jetbrains.annotations.Nullable;

/**
 * A row read from a table.
 */
public interface IOlapBuilderTableRow {

  /**
   * The value of the column in this row, as the Java type of the column's type (null when none).
   */
  @Nullable
  Object getJavaNativeDataValue(IOlapBuilderDataColumnDef column);
}
