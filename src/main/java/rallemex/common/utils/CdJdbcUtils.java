package rallemex.common.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

/**
 * Closing JDBC resources without letting their errors through (null is accepted).
 */
public abstract class CdJdbcUtils {

  public static void closeQuietly(@Nullable ResultSet rs) {
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException ignored) {
      }
    }
  }

  /**
   * With rollback, the connection's pending work is rolled back before it is closed.
   */
  public static void closeQuietly(@Nullable Connection connection, boolean rollback) {
    if (connection == null) {
      return;
    }
    try {
      if (rollback && !connection.isClosed()) {
        connection.rollback();
      }
    } catch (SQLException ignored) {
    }
    try {
      connection.close();
    } catch (SQLException ignored) {
    }
  }
}
