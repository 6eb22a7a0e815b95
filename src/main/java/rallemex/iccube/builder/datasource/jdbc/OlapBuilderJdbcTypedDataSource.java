package rallemex.iccube.builder.datasource.jdbc;

/**
 * The kind of database a JDBC URL leads to, for the rules that differ between them.
 */
public enum OlapBuilderJdbcTypedDataSource {
  GENERIC(true),
  /**
   * The MySQL driver (jdbc:mysql: URLs, to MySQL or MariaDB servers): rows are streamed one by one.
   * The MariaDB driver (jdbc:mariadb:) streams by the fetch size itself and refuses the MySQL
   * driver's signal for it (Integer.MIN_VALUE): it is GENERIC.
   */
  MYSQL(true),
  /**
   * Trino runs no transactions: autocommit stays on.
   */
  TRINO(false),
  /**
   * Access through the JDK's JDBC-ODBC bridge (Windows only): no transactions, no fetch size.
   */
  ACCESS_JDK(false);

  private final boolean supportsAutoCommit;

  OlapBuilderJdbcTypedDataSource(boolean supportsAutoCommit) {
    this.supportsAutoCommit = supportsAutoCommit;
  }

  /**
   * True when the connection may be turned to autocommit false (then rolled back on close).
   */
  public boolean supportsAutoCommit() {
    return supportsAutoCommit;
  }

  public static OlapBuilderJdbcTypedDataSource fromUrl(String url) {
    if (url.startsWith("jdbc:mysql:")) {
      return MYSQL;
    }
    if (url.startsWith("jdbc:trino:")) {
      return TRINO;
    }
    if (url.startsWith("jdbc:odbc:")) {
      return ACCESS_JDK;
    }
    return GENERIC;
  }
}
