package rallemex.iccube.builder.datasource;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

/**
 * A connection of a data source (DS): opened once, used, closed.
 */
public abstract class OlapBuilderAbstractConnection<DS> implements IOlapBuilderConnection {

  protected final DS dataSource;
  private volatile boolean opened;

  protected OlapBuilderAbstractConnection(DS dataSource) {
    this.dataSource = dataSource;
  }

  /**
   * The connection is open once onOpen returns.
   */
  @Override
  public void open(OlapRuntimeContext context) throws OlapBuilderErrorException {
    onOpen(context);
    opened = true;
  }

  @Override
  public void openForCheckConnection(OlapRuntimeContext context) throws OlapBuilderErrorException {
    open(context);
    checkOnOpenConnectionEx();
  }

  /**
   * onClose runs even when the connection did not open, to release what a failed onOpen left.
   */
  @Override
  public void close() {
    opened = false;
    onClose();
  }

  @Override
  public boolean isInvalid() {
    return false;
  }

  /**
   * Checks the data source's settings on the opened connection; opening is enough unless a
   * source overrides it.
   */
  protected void checkOnOpenConnectionEx() throws OlapBuilderErrorException {
  }

  protected void assertIsOpen() {
    if (!opened) {
      throw new CdRuntimeException("[builder] the connection is not open");
    }
  }

  /**
   * Marks the connection open when it was set up without onOpen.
   */
  protected void forceIsOpen() {
    opened = true;
  }

  protected abstract void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException;

  protected abstract void onClose();
}
