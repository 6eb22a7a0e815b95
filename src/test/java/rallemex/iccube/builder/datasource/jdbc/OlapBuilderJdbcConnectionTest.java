/*
 * Runs the JDBC connection wrapper against live database servers found through environment
 * variables. One parameterized test fills a small table through a write connection, then checks
 * that the connection opened for a check is read-only with autocommit off, quotes names per driver
 * and sets each driver's fetch size; two more data sources show the writable and autocommit flags.
 * A second test checks the error codes for a missing driver class and a refused connection.
 */
package rallemex.iccube.builder.datasource.jdbc;

import rallemex.iccube.TestServer;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs against the PostgreSQL and MariaDB servers that .ci/run starts; their URLs, user and
 * password come from the JDBC_TEST_* variables it sets.
 */
class OlapBuilderJdbcConnectionTest {

  /**
   * Shared by all tests and set once in setUp, so the test server's runtime lives for the whole
   * class.
   */
  static OlapRuntimeContext context;

  @BeforeAll
  static void setUp(@TempDir Path data) throws Exception {
    context = new TestServer(data.toFile()).runtime();
  }

  /**
   * A missing variable fails the test with a message rather than passing null into the XML.
   */
  static String env(String name) {
    String value = System.getenv(name);
    assertNotNull(value, name + " is not set: .ci/run starts the databases and sets it");
    return value;
  }

  /**
   * The password is given as a connection parameter.
   */
  static OlapBuilderJdbcDataSource dataSource(String driver, String url, String flags) {
    // The flags text goes into the jdbcDS element as raw attributes, so it must be empty or
    // well-formed XML attributes.
    return TestServer.xml(OlapBuilderJdbcDataSource.class, "<jdbcDS driverName='" + driver + "' url='" + url
        + "' user='" + env("JDBC_TEST_USER") + "' " + flags + "><param name='password' value='" + env("JDBC_TEST_PASSWORD") + "'/></jdbcDS>");
  }

  /**
   * Opens a fresh write connection, so it works even after the given connection was closed.
   */
  static int count(OlapBuilderJdbcConnection connection) throws Exception {
    try (Connection write = connection.createWriteConnection(); Statement statement = write.createStatement();
         ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM items")) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /**
   * The MySQL driver reaches the MariaDB server too (its URL scheme jdbc:mysql:); it streams rows
   * one by one (fetch size Integer.MIN_VALUE).
   */
  @ParameterizedTest
  @CsvSource({"org.postgresql.Driver, JDBC_TEST_POSTGRES_URL, '\"', 50", "org.mariadb.jdbc.Driver, JDBC_TEST_MARIADB_URL, `, 50",
      "com.mysql.cj.jdbc.Driver, JDBC_TEST_MARIADB_URL, `, " + Integer.MIN_VALUE})
  void readsThroughTheConnection(String driver, String urlVariable, String quote, int fetchSize) throws Exception {
    String url = env(urlVariable);
    if (driver.startsWith("com.mysql")) {
      // The MariaDB URL is given the jdbc:mysql: scheme so the MySQL driver takes it.
      url = url.replace("jdbc:mariadb:", "jdbc:mysql:");
    }
    try (OlapBuilderJdbcConnection connection = new OlapBuilderJdbcConnection(dataSource(driver, url, ""))) {
      try (Connection write = connection.createWriteConnection(); Statement statement = write.createStatement();
           PreparedStatement insert = write.prepareStatement("INSERT INTO items VALUES (?, ?)")) {
        statement.execute("DROP TABLE IF EXISTS items");
        statement.execute("CREATE TABLE items (name VARCHAR(20), qty INT)");
        for (String name : List.of("a", "b", "c")) {
          insert.setString(1, name);
          // qty is the letter's offset from 'a': a is 0, b is 1 and c is 2.
          insert.setInt(2, name.charAt(0) - 'a');
          insert.executeUpdate();
        }
        // Committed so the rows are there for the other connection that reads them below.
        write.commit();
      }

      connection.openForCheckConnection(context);
      Connection jdbc = connection.getConnection();
      assertFalse(jdbc.getAutoCommit());
      assertTrue(jdbc.isReadOnly());
      String table = connection.getTableNameForSqlStatement("items");
      String qty = connection.getColumnNameForSqlStatement("qty");
      // The identifier quote is a double quote for PostgreSQL and a backtick for both drivers of
      // the MariaDB server.
      assertEquals(quote + "items" + quote, table);
      List<String> names = new ArrayList<>();
      try (PreparedStatement select = connection.createStatement("SELECT name FROM " + table + " WHERE " + qty + " > ? ORDER BY " + qty, 50)) {
        // The PostgreSQL and MariaDB drivers keep the 50 asked for.
        assertEquals(fetchSize, select.getFetchSize());
        // qty > 0 drops a (0) and keeps b (1) and c (2) in qty order, hence [b, c].
        select.setInt(1, 0);
        try (ResultSet rs = select.executeQuery()) {
          while (rs.next()) {
            names.add(rs.getString(1));
          }
        }
      }
      assertEquals(List.of("b", "c"), names);
      connection.close();
      assertTrue(jdbc.isClosed());
    }

    // Writable, autocommit false: what is not committed is rolled back on close.
    OlapBuilderJdbcConnection writable = new OlapBuilderJdbcConnection(dataSource(driver, url, "disableReadOnlyMode='true'"));
    writable.open(context);
    try (PreparedStatement insert = writable.getConnection().prepareStatement("INSERT INTO items VALUES (?, ?)")) {
      insert.setString(1, "d");
      insert.setInt(2, 3);
      insert.executeUpdate();
    }
    writable.close();
    // Still 3 rows, a, b and c: the insert of d did not survive the close.
    assertEquals(3, count(writable));

    OlapBuilderJdbcConnection autoCommit = new OlapBuilderJdbcConnection(dataSource(driver, url, "disableAutoCommitFalse='true'"));
    autoCommit.open(context);
    // disableAutoCommitFalse leaves the driver's autocommit on.
    assertTrue(autoCommit.getConnection().getAutoCommit());
    autoCommit.close();
  }

  @Test
  void errors() throws Exception {
    OlapBuilderJdbcConnection unknownDriver = new OlapBuilderJdbcConnection(dataSource("org.example.NoSuchDriver", env("JDBC_TEST_POSTGRES_URL"), ""));
    OlapBuilderErrorException ex = assertThrows(OlapBuilderErrorException.class, () -> unknownDriver.open(context));
    // A driver class that cannot be loaded gives JDBC_DRIVER_NOT_FOUND.
    assertEquals(OlapBuilderErrorCode.JDBC_DRIVER_NOT_FOUND, ex.getErrorCode());

    int freePort;
    // Port 0 makes the system pick a free loopback port; the socket is closed at the end of the
    // block, so nothing listens there.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      freePort = socket.getLocalPort();
    }
    String refusedUrl = "jdbc:postgresql://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + freePort + "/b2test";
    OlapBuilderJdbcConnection refused = new OlapBuilderJdbcConnection(dataSource("org.postgresql.Driver", refusedUrl, ""));
    ex = assertThrows(OlapBuilderErrorException.class, () -> refused.open(context));
    // A refused connection gives JDBC_CONNECTION_CANNOT_BE_CREATED, not the driver error.
    assertEquals(OlapBuilderErrorCode.JDBC_CONNECTION_CANNOT_BE_CREATED, ex.getErrorCode());
  }
}
