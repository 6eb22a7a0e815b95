/*
 * Wraps one JDBC connection the builder uses to read a data source. onOpen loads the driver, opens
 * the connection from the data source's URL and properties, and applies driver settings,
 * auto-commit off and read-only mode, turning each failure into an OlapBuilderErrorException.
 * onClose closes it, passing whether auto-commit was turned off. The metadata, entity-name and
 * statement methods need the connection open, while createWriteConnection hands out a separate,
 * caller-owned connection set up for writing.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.common.utils.CdJdbcUtils;
import rallemex.common.utils.CdOsUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import oracle.jdbc.OracleConnection;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcConnection extends OlapBuilderAbstractConnection<OlapBuilderJdbcDataSource> implements IBuilderJdbcConnection, AutoCloseable {

  /**
   * Volatile so a flag set by markAsInvalid on one thread is seen by another thread calling
   * isInvalid.
   */
  private volatile boolean invalid = false;
  /**
   * Null until onOpen succeeds, and null again after onClose.
   */
  private Connection connection;
  /**
   * True only once onOpen has turned auto-commit off; it is handed to closeQuietly at close.
   */
  private boolean rollback = false;

  public OlapBuilderJdbcConnection(OlapBuilderJdbcDataSource datasource) {
    super(datasource);

    if (OlapLoggers.JDBC.isDebugEnabled()) {
      OlapLoggers.JDBC.debug("[JDBC] creating a new MDX connection [" + System.identityHashCode(this) + "]");
    }
  }

  @Override
  protected void checkOnOpenConnectionEx() throws OlapBuilderErrorException {
    // Only Trino sources get this extra check; for any other data source the method does nothing.
    if (dataSource.isTrino()) {
      // reading the catalogs checks the Trino connection settings
      try {
        DatabaseMetaData meta = getMetaData();
        ResultSet rs = meta.getCatalogs();
        try {
          rs.close();
        } finally {
          CdJdbcUtils.closeQuietly(rs);
        }
      } catch (SQLException ex) {
        OlapLoggers.BUILDER.error("Trino connection error", ex);
        // Any SQL failure while listing catalogs becomes an IO_ERROR carrying the driver's
        // message.
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, ex.getMessage());
      }
    }
  }

  public void markAsInvalid() {
    invalid = true;
  }

  @Override
  public boolean isInvalid() {
    return invalid;
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException {
    assertIsOpen();
    return connection.getMetaData();
  }

  /**
   * Opens a new connection on each call without storing it, so closing, committing and rolling
   * back are the caller's job. Auto-commit is always off here, whatever disableAutoCommitFalse
   * says. Unlike onOpen, it neither sets read-only mode nor checks the isAccessJdk case.
   */
  public Connection createWriteConnection()
      throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException, InvocationTargetException, NoSuchMethodException {
    loadJdbcDriverClass(dataSource.getDriverName());
    if (OlapLoggers.JDBC.isDebugEnabled()) {
      OlapLoggers.JDBC.debug("[JDBC] opening a new write DB connection [" + System.identityHashCode(this) + "]");
    }
    Connection conn = createJdbcConnection(dataSource.getOrCreateURL(), dataSource.getOrCreateParams());
    try {
      conn.setAutoCommit(false);
      if (conn instanceof OracleConnection) {
        OracleConnection oracleConnection = (OracleConnection) conn;
        oracleConnection.setRemarksReporting(false);
        if (dataSource.isIncludeSynonyms()) {
          OlapLoggers.JDBC.debug("[JDBC] including synonyms");
          oracleConnection.setIncludeSynonyms(true);
        }
      }
    } catch (SQLException ex) {
      // The caller never gets the connection, so it is closed here.
      CdJdbcUtils.closeQuietly(conn, false);
      throw ex;
    }
    return conn;
  }

  @Override
  protected void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException {
    // Error mapping: a missing driver class gives JDBC_DRIVER_NOT_FOUND, reflective construction
    // failures give JDBC_DRIVER_CANNOT_BE_INSTANTIATED, and SQL failures give
    // JDBC_CONNECTION_CANNOT_BE_CREATED with the URL and user.
    try {
      loadJdbcDriverClass(dataSource.getDriverName());
      if (OlapLoggers.JDBC.isDebugEnabled()) {
        OlapLoggers.JDBC.debug("[JDBC] opening a new DB connection [" + System.identityHashCode(this) + "]");
      }

      if (dataSource.isAccessJdk()) { // access jdk case
        // An isAccessJdk source is refused before connecting on any OS other than Windows.
        if (!CdOsUtils.isWindows()) {
          throw new OlapBuilderErrorException(OlapBuilderErrorCode.JDBC_DRIVER_NOT_FOUND, dataSource.getDriverName());
        }
      }

      connection = createJdbcConnection(dataSource.getOrCreateURL(), dataSource.getOrCreateParams());
      if (connection instanceof OracleConnection) {
        OracleConnection oracleConnection = (OracleConnection) connection;
        oracleConnection.setRemarksReporting(false);
        if (dataSource.isIncludeSynonyms()) {
          OlapLoggers.JDBC.debug("[JDBC] including synonyms");
          oracleConnection.setIncludeSynonyms(true);
        }
      }

      // Auto-commit goes off only if the data source does not disable it and its typed data source
      // reports support. The rollback flag then records this for onClose.
      boolean isJdbcAutoCommitFalseActivated = !dataSource.disableAutoCommitFalse();
      if (isJdbcAutoCommitFalseActivated && dataSource.getOrCreateTypedDataSource().supportsAutoCommit()) {
        OlapLoggers.JDBC.debug("[JDBC] setAutoCommit false (rollback)");
        connection.setAutoCommit(false);
        rollback = true;
      }

      try {
        // Read-only mode is on unless disabled. A driver without it throws
        // SQLFeatureNotSupportedException, which is only logged, so the connection still opens.
        if (!dataSource.disableReadOnlyMode()) {
          if (!connection.isReadOnly()) {
            connection.setReadOnly(true);
          }
        }
      } catch (SQLFeatureNotSupportedException ex) {
        if (OlapLoggers.JDBC.isDebugEnabled()) {
          OlapLoggers.JDBC.debug("[JDBC] DB connection readonly mode could not be activated");
        }
      }
    } catch (ClassNotFoundException ex) {
      throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.JDBC_DRIVER_NOT_FOUND, dataSource.getDriverName());
    } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ex) {
      throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.JDBC_DRIVER_CANNOT_BE_INSTANTIATED, dataSource.getDriverName());
    } catch (SQLException ex) {
      // When the driver gives no message, the whole exception is passed as text.
      String message = ex.getLocalizedMessage();
      // A null user is reported as an empty string.
      String userName = dataSource.getUserEx();
      throw new OlapBuilderErrorException(
          ex,
          OlapBuilderErrorCode.JDBC_CONNECTION_CANNOT_BE_CREATED,
          dataSource.getOrCreateURL(),
          userName == null ? "" : userName,
          message == null ? ex.toString() : message);
    }
  }

  protected void loadJdbcDriverClass(String driverClassName)
      throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    // Instantiating the class runs its static initialisation and constructor. A null or blank name
    // skips loading, and DriverManager must then find a matching driver itself.
    if (CdStringUtils.isNotNullAndNotBlank(driverClassName)) {
      Class.forName(driverClassName).getDeclaredConstructor().newInstance();
    }
  }

  /**
   * Protected so a subclass can change how connections are obtained; both onOpen and
   * createWriteConnection go through it.
   */
  protected Connection createJdbcConnection(String url, Properties info) throws SQLException {
    return DriverManager.getConnection(url, info);
  }

  @Override
  protected void onClose() {
    if (OlapLoggers.JDBC.isDebugEnabled()) {
      OlapLoggers.JDBC.debug("[JDBC] closing the DB connection [" + System.identityHashCode(this) + "]");
    }
    // Passes the rollback flag set in onOpen. The field is then nulled, so a later assertIsOpen or
    // doRollbackIfNeeded sees no connection.
    CdJdbcUtils.closeQuietly(connection, rollback);
    connection = null;
  }

  public String getTableNameForSqlStatement(final String name) throws SQLException {
    assertIsOpen();
    // The final true asks for a table name; the column variant passes false.
    return dataSource.getEntityNameForSqlStatement(connection.getMetaData(), name, true);
  }

  public String getColumnNameForSqlStatement(final String name) throws SQLException {
    assertIsOpen();
    return dataSource.getEntityNameForSqlStatement(connection.getMetaData(), name, false);
  }

  @Override
  @Nullable
  public PreparedStatement createStatement(String sql, int fetchSize) throws SQLException {
    assertIsOpen();
    // Forward-only, read-only cursor, so rows are read once, in order.
    PreparedStatement statement = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

    // MySQL gets Integer.MIN_VALUE, Access sources keep the driver's default fetch size, and all
    // others use the caller's value.
    if (dataSource.isMySql()) {
      // MySQL streams rows one by one with this fetch size
      statement.setFetchSize(Integer.MIN_VALUE);
    } else if (!dataSource.isAccessJdk()) {
      statement.setFetchSize(fetchSize);
    }
    return statement;
  }

  @Override
  public Connection getConnection() {
    return connection;
  }

  public void doRollbackIfNeeded(String tableName) {
    // Reads the field once so a concurrent onClose that nulls it cannot strike between the null
    // check and the calls below.
    Connection conn = connection;
    if (conn == null) {
      return;
    }

    try {
      // Rollback applies only to an open connection in manual-commit mode; with auto-commit on
      // there is nothing to undo.
      if (!conn.isClosed() && !conn.getAutoCommit()) {
        if (OlapLoggers.JDBC.isDebugEnabled()) {
          OlapLoggers.JDBC.debug("[JDBC] table [" + tableName + "] reader done - rollbacking the connection [" +
              System.identityHashCode(conn) + "]");
        }
        conn.rollback();
      }
    } catch (SQLException ex) {
      // A failed rollback is logged at debug level only and is never thrown to the table reader.
      if (OlapLoggers.JDBC.isDebugEnabled()) {
        OlapLoggers.JDBC.debug("[JDBC] table [" + tableName + "] reader done - rollback failed (ignored) [" +
            System.identityHashCode(conn) + "] ", ex);
      }
    }

  }

}
