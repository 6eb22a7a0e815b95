package rallemex.iccube.builder.datasource.reader;

import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the rows of a table through a connection (C): init, nextRow until null, done.
 */
public interface IOlapBuilderTableRowReader<C extends IOlapBuilderConnection> {

  void init();

  /**
   * The next row, or null when there is none left.
   */
  @Nullable
  IOlapBuilderTableRow nextRow();

  /**
   * True when a row stays valid after the next one is read.
   */
  boolean isRowSafe();

  /**
   * Releases what the read holds (e.g. its connection).
   */
  void done();
}
