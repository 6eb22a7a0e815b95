package rallemex.iccube.builder.datasource.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

/**
 * An opened JDBC connection of the builder.
 */
public interface IBuilderJdbcConnection {

  DatabaseMetaData getMetaData() throws SQLException;

  /**
   * A forward-only, read-only statement fetching fetchSize rows at a time.
   */
  @Nullable
  PreparedStatement createStatement(String sql, int fetchSize) throws SQLException;

  Connection getConnection();
}
