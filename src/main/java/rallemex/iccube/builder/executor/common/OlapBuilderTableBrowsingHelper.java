/*
 * Reads one page of rows from a table or view definition so that it can be browsed. The public
 * entry point reserves the builder load executors on the engine request context, and it always
 * releases them afterwards, even when browsing throws. The private worker first resolves the
 * view's columns when a schema is available. It then attaches a listener that collects rows for
 * the selected columns, processes the underlying tables with the page settings, and always
 * detaches the listener again.
 */
package rallemex.iccube.builder.executor.common;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderSchemaMain;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.browsing.OlapBuilderBrowseDataTableListener;
import rallemex.iccube.builder.model.impl.browsing.OlapBuilderBrowsingDataTableInfo;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTableRows;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderTableBrowsingHelper {
  /**
   * The private constructor on an abstract class leaves only the static methods usable.
   */
  private OlapBuilderTableBrowsingHelper () {

  }

  public static OlapBuilderBaseDataTableRows browseTabularData (
      OlapBuilderContext context,
      OlapBuilderConnectionPool connectionPool,
      @Nullable IOlapBuilderSchemaDef schemaDef,
      IOlapBuilderTabularDataDef tabularData,
      int pageSize,
      int pageNumber)
  {
    OlapEngineRequestContext engineRequestContext = context.getEngineContext();

    try {
      // This setup call is paired with the release call, and both pass true; the finally block
      // frees the executors even if browsing fails.
      engineRequestContext.setupBuilderLoadExecutors(true);
      return doBrowseData(
          context,
          connectionPool,
          schemaDef,
          tabularData,
          pageSize,
          pageNumber);
    } finally {
      engineRequestContext.releaseBuilderLoadExecutors(true);
    }
  }

  private static OlapBuilderBaseDataTableRows doBrowseData (
      OlapBuilderContext context,
      OlapBuilderConnectionPool connectionPool,
      @Nullable IOlapBuilderSchemaDef schemaDef,
      IOlapBuilderTabularDataDef tabularData,
      int pageSize,
      int pageNumber)
  {
    // Build new information
    OlapBuilderBrowsingDataTableInfo browsingInfo = new OlapBuilderBrowsingDataTableInfo(
        pageSize,
        pageNumber);

    // Solve dependent views
    if (schemaDef != null && tabularData instanceof IOlapBuilderDataViewDef) {
      // Columns are solved only for views, and only when a schema is given; plain tables or a null
      // schema skip this step.
      OlapBuilderSchemaMain.solveViewsColumnsBestEffortUI(
          true,
          schemaDef,
          (IOlapBuilderDataViewDef) tabularData);
    }

    // Setup table loading data listener
    List<IOlapBuilderDataColumnDef> selectedColumns = tabularData.getSelectedColumns();
    // With no selected columns, an empty row set is returned before any listener is attached or
    // any table is processed.
    if (selectedColumns.isEmpty()) {
      return new OlapBuilderBaseDataTableRows(tabularData, Collections.emptyList());
    }
    final OlapBuilderBrowseDataTableListener tableDataProcessor =
        new OlapBuilderBrowseDataTableListener(browsingInfo, selectedColumns);
    // The listener must be registered before processing starts, or the rows read would not be
    // collected.
    tabularData.addListener(tableDataProcessor);

    // The finally block removes the listener even if processing throws, so the tabular definition
    // does not keep a stale listener.
    try {
      OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy =
          OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
      List<IOlapBuilderDataTableDef> tables = tabularData.getUnderlyingTables();

      context
          .onBuildStarted();

      // The browsing info carries the page size and page number into table processing.
      OlapBuilderTableProcessingHelper.processTables(
          context,
          connectionPool,
          processingSchedulingPolicy,
          tables,
          null,
          browsingInfo);

      // Return data
      return new OlapBuilderBaseDataTableRows(tabularData, tableDataProcessor.getRows());
    } finally {
      // Remove listener
      tabularData.removeListener(tableDataProcessor);
    }
  }
}
