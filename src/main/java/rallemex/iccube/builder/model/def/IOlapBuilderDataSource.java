package rallemex.iccube.builder.model.def;

import rallemex.iccube.olap.component.context.OlapRuntimeContext;

/**
 * A data source of the builder: it creates the connections its tables are read through.
 */
public interface IOlapBuilderDataSource<C extends IOlapBuilderConnection> {

  String getName();

  /**
   * A new connection, not opened yet.
   */
  C createConnection(OlapRuntimeContext context, boolean forceRefresh);
}
