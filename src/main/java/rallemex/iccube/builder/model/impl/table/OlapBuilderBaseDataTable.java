package rallemex.iccube.builder.model.impl.table;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A table of a data source. Its columns are the ones discovered last (or given when created); all
 * of them are selected, i.e. read.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class OlapBuilderBaseDataTable<C extends IOlapBuilderConnection> implements IOlapBuilderDataTableDef<C> {

  @XmlAttribute
  private String name;
  private IOlapBuilderDataSource<C> dataSource;
  private final List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();

  protected OlapBuilderBaseDataTable() {
  }

  protected OlapBuilderBaseDataTable(String name) {
    this.name = name;
  }

  protected OlapBuilderBaseDataTable(String name, List<IOlapBuilderDataColumnDef> columns) {
    this.name = name;
    this.columns.addAll(columns);
  }

  public String getName() {
    return name;
  }

  public IOlapBuilderDataSource<C> getDataSource() {
    return dataSource;
  }

  /**
   * Joins the table to the data source it is read from.
   */
  public void setDataSource(IOlapBuilderDataSource<C> dataSource) {
    this.dataSource = dataSource;
  }

  public List<IOlapBuilderDataColumnDef> getAllColumns() {
    return columns;
  }

  @Nullable
  public IOlapBuilderDataColumnDef lookupSelectedColumn(String columnName) {
    for (IOlapBuilderDataColumnDef column : columns) {
      if (column.getName().equals(columnName)) {
        return column;
      }
    }
    return null;
  }

  /**
   * Discovers the columns through an opened connection; they become the table's columns. Errors
   * that do not stop the discovery go to the error manager.
   */
  public List<? extends IOlapBuilderDataColumnDef> discoverAllColumns(OlapRuntimeContext context, C openedConnection,
                                                                      OlapBuilderErrorManager errorManager) {
    List<? extends IOlapBuilderDataColumnDef> discovered = doDiscoverAllColumns(context, openedConnection, errorManager);
    columns.clear();
    columns.addAll(discovered);
    return discovered;
  }

  /**
   * True when an update of the table to newTable needs its columns discovered again; nothing of
   * this base definition changes them.
   */
  public boolean isRefreshColumnOnUpdate(IOlapBuilderDataTableDef newTable) {
    return false;
  }

  /**
   * A reader of all the table's rows, at most maxRowCount of them (no limit when 0 or less); the
   * table's columns must have been discovered.
   */
  public IOlapBuilderTableRowReader<C> createFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount) {
    return doCreateFullTableRowReader(context, connectionPool, maxRowCount);
  }

  protected abstract List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context, C openedConnection,
                                                                                    OlapBuilderErrorManager errorManager);

  protected abstract List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(OlapRuntimeContext context, C connection,
                                                                                              OlapBuilderErrorManager errorManager);

  /**
   * A reader of all the table's rows, at most maxRowCount of them (no limit when 0 or less).
   */
  protected abstract IOlapBuilderTableRowReader<C> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
                                                                            int maxRowCount);
}
