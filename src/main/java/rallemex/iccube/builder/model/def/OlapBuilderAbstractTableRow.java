package rallemex.iccube.builder.model.def;

import org.jetbrains.annotations.Nullable;

/**
 * A row whose values come from its source (getDataImpl) and are given the column's Java type.
 */
public abstract class OlapBuilderAbstractTableRow implements IOlapBuilderTableRow {

  @Nullable
  @Override
  public Object getJavaNativeDataValue(IOlapBuilderDataColumnDef column) {
    return column.getType().toJavaNative(getDataImpl(column));
  }

  @Nullable
  protected abstract Object getDataImpl(IOlapBuilderDataColumnDef column);
}
