package rallemex.iccube.builder.googlesearchconsole.datasource;

import com.google.gson.JsonObject;

import rallemex.iccube.TestServer;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.stubs.google.GoogleSearchConsoleStandIn;
import rallemex.iccube.stubs.google.GoogleSearchConsoleStandIn.Row;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OlapBuilderGoogleSearchConsole4DataTableTest {

  /**
   * Dates 2024-01-01 to 2024-01-05 read two days at a time, one row (the most clicked) per window.
   */
  @Test
  void readsRowsWindowByWindow(@TempDir Path dir) throws Exception {
    OlapRuntimeContext context = new TestServer(dir.toFile()).runtime();
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    List<Row> data = List.of(
        new Row("2024-01-01", "a", "/p1", "fra", "DESKTOP", 3, 10, 2.0),
        new Row("2024-01-01", "a", "/p2", "fra", "MOBILE", 1, 30, 6.0),
        new Row("2024-01-02", "b", "/p1", "fra", "DESKTOP", 2, 5, 1.0),
        new Row("2024-01-04", "b", "/p1", "che", "DESKTOP", 5, 50, 3.0),
        new Row("2024-01-05", "a", "/p1", "che", "MOBILE", 1, 4, 1.0),
        new Row("2024-01-06", "a", "/p1", "che", "MOBILE", 9, 9, 1.0));
    try (GoogleSearchConsoleStandIn api = new GoogleSearchConsoleStandIn(keys.getPublic(), "sc-domain:site.example", data);
         OlapBuilderConnectionPool pool = new OlapBuilderConnectionPool()) {
      JsonObject account = new JsonObject();
      account.addProperty("type", "service_account");
      account.addProperty("client_id", "1");
      account.addProperty("client_email", "reader@site.example");
      account.addProperty("private_key_id", "k1");
      account.addProperty("private_key", "-----BEGIN PRIVATE KEY-----\n"
          + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
      account.addProperty("token_uri", api.getTokenUri());
      Files.writeString(dir.resolve("account.json"), account.toString());
      System.setProperty(OlapBuilderGoogleSearchConsole4DataSource.ROOT_URL_PROPERTY, api.getRootUrl());

      OlapBuilderGoogleSearchConsole4DataSource ds = TestServer.xml(OlapBuilderGoogleSearchConsole4DataSource.class,
          "<GSCDataSource name='gsc' domain='sc-domain:site.example' serviceAccountPrivateKey='" + dir.resolve("account.json")
              + "' rowLimit='1' startDate='2024-01-01' endDate='2024-01-05'/>");
      OlapBuilderGoogleSearchConsole4DataTable table = TestServer.xml(OlapBuilderGoogleSearchConsole4DataTable.class,
          "<GSCDataTable name='t' dimensions='query, date' maxDaysForSingleQuery='2'/>");
      table.setDataSource(ds);
      List<? extends IOlapBuilderDataColumnDef> columns = table.discoverAllColumns(context, null, new OlapBuilderErrorManager());
      assertEquals("[D-query STRING, D-date DATE, M-CLICKS INTEGER, M-POSITIONS DOUBLE, M-CTR DOUBLE, M-IMPRESSIONS INTEGER]",
          columns.stream().map(column -> column.getName() + " " + column.getType()).toList().toString());

      assertEquals(List.of(
          List.of("a", new LocalDate(2024, 1, 1), 4, 5.0, 0.1, 40),
          List.of("b", new LocalDate(2024, 1, 4), 5, 3.0, 0.1, 50),
          List.of("a", new LocalDate(2024, 1, 5), 1, 1.0, 0.25, 4)), read(context, pool, table));

      // A day a window: the day without data (2024-01-03) is passed over.
      OlapBuilderGoogleSearchConsole4DataTable daily = TestServer.xml(OlapBuilderGoogleSearchConsole4DataTable.class,
          "<GSCDataTable name='t' dimensions='date' maxDaysForSingleQuery='1'/>");
      daily.setDataSource(ds);
      daily.discoverAllColumns(context, null, new OlapBuilderErrorManager());
      assertEquals(List.of("2024-01-01", "2024-01-02", "2024-01-04", "2024-01-05"), read(context, pool, daily).stream().map(row -> row.get(0).toString()).toList());
    } finally {
      System.clearProperty(OlapBuilderGoogleSearchConsole4DataSource.ROOT_URL_PROPERTY);
    }
  }

  static List<List<Object>> read(OlapRuntimeContext context, OlapBuilderConnectionPool pool, OlapBuilderGoogleSearchConsole4DataTable table) {
    IOlapBuilderTableRowReader<OlapBuilderGoogleSearchConsoleConnection> reader = table.doCreateFullTableRowReader(new OlapBuilderContext(context), pool, 0);
    reader.init();
    List<List<Object>> rows = new ArrayList<>();
    for (IOlapBuilderTableRow row = reader.nextRow(); row != null; row = reader.nextRow()) {
      List<Object> values = new ArrayList<>();
      for (IOlapBuilderDataColumnDef column : table.getAllColumns()) {
        values.add(row.getJavaNativeDataValue(column));
      }
      rows.add(values);
    }
    reader.done();
    return rows;
  }
}
