package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.type.OlapBuilderInputType;

import org.jetbrains.annotations.Nullable;

/**
 * A column of a table: its name, the type of its values and the type it has in its source (e.g.
 * an Excel cell type).
 */
public interface IOlapBuilderDataColumnDef {

  String getName();

  OlapBuilderInputType getType();

  @Nullable
  String getTableType();
}
