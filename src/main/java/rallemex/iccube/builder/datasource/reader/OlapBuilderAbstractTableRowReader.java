/*
 * Base of the row readers: subclasses supply doInit and doNextRow, and this class wraps them with
 * row counting, the row cap and the return of the pooled connection. Callers run init, then
 * nextRow until it gives null, then done; the count kept between these calls feeds both the cap
 * and the log line written in done.
 */
package rallemex.iccube.builder.datasource.reader;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.olap.loggers.OlapLoggers;

import org.jetbrains.annotations.Nullable;

/**
 * Reads a table's rows (doNextRow until null), at most maxRowCount of them when it is above 0. A
 * connection taken from the pool (initConnection) goes back to it when done.
 */
public abstract class OlapBuilderAbstractTableRowReader<T extends OlapBuilderBaseDataTable<C>, C extends IOlapBuilderConnection>
    implements IOlapBuilderTableRowReader<C> {

  protected final OlapBuilderContext context;
  protected final OlapBuilderConnectionPool connectionPool;
  protected final int maxRowCount;
  protected final T table;
  protected final String name;
  @Nullable
  protected C connection;
  private int rowCount;

  protected OlapBuilderAbstractTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount, T table,
                                              String name) {
    this.context = context;
    this.connectionPool = connectionPool;
    this.maxRowCount = maxRowCount;
    this.table = table;
    this.name = name;
  }

  @Override
  public void init() {
    // Reset here so a reader that is initialised again starts its cap and its logged count from
    // zero.
    rowCount = 0;
    doInit();
  }

  @Nullable
  @Override
  public IOlapBuilderTableRow nextRow() {
    // Checked before reading, so once the cap is reached doNextRow is not called again; with
    // maxRowCount 3, the fourth call returns null without touching the source.
    if (maxRowCount > 0 && rowCount >= maxRowCount) {
      return null;
    }
    IOlapBuilderTableRow row = doNextRow();
    // Only real rows are counted, so the final null from the source leaves the total unchanged.
    if (row != null) {
      rowCount++;
    }
    return row;
  }

  /**
   * Takes an opened connection of the table's data source from the pool.
   */
  protected void initConnection() {
    connection = connectionPool.acquire(context.getEngineContext(), table.getDataSource());
  }

  @Override
  public void done() {
    OlapLoggers.BUILDER.debug("[builder] [" + name + "] " + rowCount + " rows read");
    if (connection != null) {
      connectionPool.release(table.getDataSource(), connection);
      // Cleared so that a second call to done does not release the same connection again.
      connection = null;
    }
  }

  public abstract void doInit();

  @Nullable
  public abstract IOlapBuilderTableRow doNextRow();
}
