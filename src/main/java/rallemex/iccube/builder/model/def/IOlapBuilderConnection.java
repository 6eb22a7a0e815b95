package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

/**
 * A connection to the data of a data source.
 */
public interface IOlapBuilderConnection {

  void open(OlapRuntimeContext context) throws OlapBuilderErrorException;

  /**
   * Opens the connection and checks that the data source's settings work (e.g. in a wizard).
   */
  void openForCheckConnection(OlapRuntimeContext context) throws OlapBuilderErrorException;

  /**
   * True when the connection must not be used again once released (a pool closes it).
   */
  boolean isInvalid();

  void close();
}
