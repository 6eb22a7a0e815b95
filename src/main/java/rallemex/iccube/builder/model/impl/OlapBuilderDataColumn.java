/*
 * Mutable column definition: the name is fixed when the column is created, while the value type
 * and the source type can be changed later through the setters.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderDataColumn implements IOlapBuilderDataColumnDef {

  /**
   * Not final, unlike the name: setType replaces it, so a column keeps its name while its type
   * changes.
   */
  private OlapBuilderInputType type;
  @Nullable
  private String tableType;
  private final String name;

  public OlapBuilderDataColumn(OlapBuilderInputType type, @Nullable String tableType, String name) {
    this.type = type;
    this.tableType = tableType;
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public OlapBuilderInputType getType() {
    return type;
  }

  public void setType(OlapBuilderInputType type) {
    this.type = type;
  }

  @Nullable
  @Override
  public String getTableType() {
    return tableType;
  }

  public void setTableType(@Nullable String tableType) {
    this.tableType = tableType;
  }
}
