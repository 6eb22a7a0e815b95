/*
 * Tests the Excel data source against a workbook written once into the test server's cubes
 * directory. It lists and filters sheet names, discovers column names and types with their errors,
 * and reads rows both streaming, where formula cells cannot be read, and as a whole workbook,
 * where they are evaluated. It also checks that an .xls stream can still be opened, and the error
 * codes for a missing file, a missing sheet and an empty data source.
 */
package rallemex.iccube.builder.excel.datasource;

import rallemex.iccube.TestServer;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.excel.errors.OlapExcelBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OlapBuilderExcelDataSourceTest {

  @TempDir
  static Path data;
  static OlapRuntimeContext context;

  /**
   * data/cubes/sales.xlsx, sheets Sales and Other. Sales header: Name, "" (B), nothing in C, then
   * Qty (forced INTEGER), Day, Ok, Total and At (formulas), and a boolean; two data rows.
   */
  @BeforeAll
  static void writeWorkbook() throws Exception {
    context = new TestServer(data.toFile()).runtime();
    // The cubes directory must already exist, made by the test server, since newOutputStream does
    // not create parent directories.
    try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(data.resolve("cubes/sales.xlsx"))) {
      Sheet sales = workbook.createSheet("Sales");
      workbook.createSheet("Other").createRow(0).createCell(0).setCellValue("x");
      Row header = sales.createRow(0);
      // Column B gets an empty name, column C no cell at all since null is skipped, and the Qty
      // suffix forces its type to INTEGER.
      String[] names = {"Name", "", null, "Qty <Type.INTEGER>", "Day", "Ok", "Total", "At"};
      for (int col = 0; col < names.length; col++) {
        if (names[col] != null) {
          header.createCell(col).setCellValue(names[col]);
        }
      }
      // Column I's header is a boolean cell, not a string.
      header.createCell(names.length).setCellValue(true);
      CellStyle dateStyle = workbook.createCellStyle();
      dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
      CellStyle timeStyle = workbook.createCellStyle();
      timeStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm"));
      for (int i = 1; i <= 2; i++) {
        Row row = sales.createRow(i);
        row.createCell(0).setCellValue("n" + i);
        // Qty holds 1.5 and 3.0, which the INTEGER type reads as 1 and 3.
        row.createCell(3).setCellValue(i * 1.5);
        row.createCell(4).setCellValue(LocalDateTime.of(2024, 1, i, 0, 0));
        row.getCell(4).setCellStyle(dateStyle);
        row.createCell(5).setCellValue(i == 1);
        // Total is twice Qty on the same row, here 3.0 and 6.0.
        row.createCell(6).setCellFormula("D" + (i + 1) + "*2");
        // Adding 0.25 of a day to the date gives 06:00 on the same day, shown with the date-time
        // style.
        row.createCell(7).setCellFormula("E" + (i + 1) + "+0.25");
        row.getCell(7).setCellStyle(timeStyle);
      }
      // Stores the computed formula results in the workbook before it is written.
      workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
      workbook.write(out);
    }
  }

  /**
   * The XML without excelWithoutFormulas streams; with it false the whole workbook is loaded and
   * formulas are evaluated.
   */
  @ParameterizedTest
  @ValueSource(strings = {"", "excelWithoutFormulas='false'"})
  void discoversAndReadsASheet(String mode) throws Exception {
    boolean streaming = mode.isEmpty();
    OlapBuilderExcelDataSource ds = TestServer.xml(OlapBuilderExcelDataSource.class,
        "<excelDS name='sales' " + mode + "><excelFileName>sales.xlsx</excelFileName></excelDS>");
    try (OlapBuilderConnectionPool pool = new OlapBuilderConnectionPool()) {
      OlapBuilderExcelConnection connection = pool.acquire(context, ds);
      // Sheets come in workbook order, and the filter SAL matches Sales, so the match ignores
      // case.
      assertEquals(List.of("Sales", "Other"), ds.discoverAllTablesNames(connection, false, null));
      assertEquals(List.of("Sales"), ds.discoverAllTablesNames(connection, false, "SAL"));

      OlapBuilderExcelDataTable table = (OlapBuilderExcelDataTable) ds.createEmptyDiscoverTable("Sales");
      table.setDataSource(ds);
      OlapBuilderErrorManager errors = new OlapBuilderErrorManager();
      List<? extends IOlapBuilderDataColumnDef> columns = table.discoverAllColumns(context, connection, errors);
      // The connection goes back to the pool before reading; the row reader is given the pool
      // instead.
      pool.release(ds, connection);
      // Column B gives the empty-name error and column I, whose header is a boolean, the cell-type
      // error; column C, with no header cell, gives none.
      assertEquals(List.of(OlapExcelBuilderErrorCode.EXCEL_COLUMN_NAME_IS_EMPTY, OlapExcelBuilderErrorCode.EXCEL_INCORRECT_CELL_TYPE_FOR_COLUMN), errors.getErrors().stream().map(OlapBuilderErrorException::getErrorCode).toList());
      assertEquals("[Name STRING, Qty INTEGER, Day DATETIME, Ok BOOLEAN, Total DOUBLE, At DATETIME]",
          columns.stream().map(column -> column.getName() + " " + column.getType()).toList().toString());

      IOlapBuilderTableRowReader<OlapBuilderExcelConnection> reader = table.doCreateFullTableRowReader(new OlapBuilderContext(context), pool, 0);
      reader.init();
      List<List<Object>> rows = new ArrayList<>();
      // Columns 4 and 5 of the discovered list are Total and At, the two formula columns.
      List<? extends IOlapBuilderDataColumnDef> formulas = columns.subList(4, 6);
      for (IOlapBuilderTableRow row = reader.nextRow(); row != null; row = reader.nextRow()) {
        // An effectively final copy of row, needed by the lambda below.
        IOlapBuilderTableRow current = row;
        List<Object> values = new ArrayList<>();
        for (IOlapBuilderDataColumnDef column : columns.subList(0, 4)) {
          values.add(row.getJavaNativeDataValue(column));
        }
        for (IOlapBuilderDataColumnDef formula : formulas) {
          if (streaming) {
            // Streaming cannot give a formula's value and reports
            // EXCEL_FORMULA_EVALUATION_EXCEPTION instead.
            OlapBuilderErrorException ex = assertThrows(OlapBuilderErrorException.class, () -> current.getJavaNativeDataValue(formula));
            assertEquals(OlapExcelBuilderErrorCode.EXCEL_FORMULA_EVALUATION_EXCEPTION, ex.getErrorCode());
          } else {
            values.add(row.getJavaNativeDataValue(formula));
          }
        }
        rows.add(values);
      }
      reader.done();
      // Each expected row is a mutable ArrayList because the streaming case clears part of it,
      // which an immutable List.of would refuse.
      List<List<Object>> expected = List.of(
          new ArrayList<>(List.of("n1", 1, new org.joda.time.LocalDateTime(2024, 1, 1, 0, 0), true, 3.0, new org.joda.time.LocalDateTime(2024, 1, 1, 6, 0))),
          new ArrayList<>(List.of("n2", 3, new org.joda.time.LocalDateTime(2024, 1, 2, 0, 0), false, 6.0, new org.joda.time.LocalDateTime(2024, 1, 2, 6, 0))));
      if (streaming) {
        // Drops the Total and At values that streaming never read.
        expected.forEach(row -> row.subList(4, 6).clear());
      }
      assertEquals(expected, rows);
    }
  }

  /**
   * A stream the streaming reader refuses (an .xls workbook) is read again as a whole workbook.
   */
  @Test
  void streamFallsBackToTheWholeWorkbook() throws Exception {
    ByteArrayOutputStream xls = new ByteArrayOutputStream();
    try (Workbook workbook = new HSSFWorkbook()) {
      workbook.createSheet("Old");
      workbook.write(xls);
    }
    OlapBuilderExcelConnection connection = OlapBuilderExcelConnection.openFromInputStream(new ByteArrayInputStream(xls.toByteArray()), "old.xls", true);
    // The sheet Old is listed, so the .xls content was read as a whole workbook; the predicate
    // accepts every sheet name.
    assertEquals(List.of("Old"), connection.getSheetNames(name -> true));
    connection.close();
  }

  @Test
  void errors() {
    OlapBuilderExcelDataSource missing = new OlapBuilderExcelDataSource("missing.xlsx");
    // The missing file is reported when the pool acquires a connection, as EXCEL_FILE_NOT_FOUND.
    OlapBuilderErrorException ex = assertThrows(OlapBuilderErrorException.class, () -> new OlapBuilderConnectionPool().acquire(context, missing));
    assertEquals(OlapExcelBuilderErrorCode.EXCEL_FILE_NOT_FOUND, ex.getErrorCode());

    OlapBuilderExcelDataSource ds = new OlapBuilderExcelDataSource("sales.xlsx");
    OlapBuilderExcelConnection connection = ds.createConnection(context, false);
    connection.open(context);
    // A sheet name not in the workbook gives EXCEL_SHEET_NOT_FOUND during column discovery.
    ex = assertThrows(OlapBuilderErrorException.class,
        () -> new OlapBuilderExcelDataTable("Nope").discoverAllColumns(context, connection, new OlapBuilderErrorManager()));
    assertEquals(OlapExcelBuilderErrorCode.EXCEL_SHEET_NOT_FOUND, ex.getErrorCode());
    connection.close();

    OlapBuilderValidationContext validation = new OlapBuilderValidationContext();
    // An empty data source with no owner fails on its name and on its file, reported in that
    // order.
    new OlapBuilderExcelDataSourceValidator().validate(validation, null, new OlapBuilderExcelDataSource());
    assertEquals(List.of("[OlapBuilderBaseDataSource.name] is mandatory", "[OlapBuilderExcelDataSource.excelFile] is mandatory"), validation.getErrors());
  }
}
