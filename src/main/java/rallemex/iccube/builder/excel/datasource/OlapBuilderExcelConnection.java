/*
 * Opens an Excel workbook for the builder and exposes its sheets as row sources. A workbook is
 * built either by onOpen, which resolves the path through the runtime root file system, or by
 * openFromInputStream; both go through createWorkbook. createWorkbook tries the row-streaming
 * reader first when formulas are not wanted, and loads a full workbook otherwise or when that
 * reader fails. The workbook field is shared state: sheet lookups and accessors need the
 * connection to be open, and onClose releases and clears it. Accessor walks one sheet once,
 * splitting it into a header row, a first data row and the remaining rows.
 */
package rallemex.iccube.builder.excel.datasource;

import com.github.pjfanning.xlsx.StreamingReader;

import rallemex.common.collection.CdFilter;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.excel.errors.OlapExcelBuilderErrorCode;
import rallemex.iccube.fs.OlapFile;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderExcelConnection extends OlapBuilderAbstractConnection<OlapBuilderExcelDataSource> {
  private final String untrustedExcelFile;
  private final boolean dontUseStream;
  protected Workbook workbook;

  /**
   * withoutFormulas true selects the streaming reader; dontUseStream stores the inverse, so false
   * here means streaming is attempted first.
   */
  public OlapBuilderExcelConnection(OlapBuilderExcelDataSource dataSource, String untrustedExcelFile, boolean withoutFormulas) {
    super(dataSource);
    this.untrustedExcelFile = untrustedExcelFile;
    this.dontUseStream = !withoutFormulas;
  }

  /**
   * Skips onOpen, so the workbook is built from the given stream and forceIsOpen marks the
   * connection open for assertIsOpen. The stream is buffered from its start, so the fallback to the
   * regular workbook reads it again.
   */
  public static OlapBuilderExcelConnection openFromInputStream(InputStream content, String fileName, boolean withoutFormulas) {
    final OlapBuilderExcelConnection conn = new OlapBuilderExcelConnection(new OlapBuilderExcelDataSource(), fileName, withoutFormulas);
    final BufferedInputStream buffered = new BufferedInputStream(content);
    // Marking with Integer.MAX_VALUE keeps every byte read available, so each reset in the
    // supplier rewinds to the start however far a failed streaming attempt got.
    buffered.mark(Integer.MAX_VALUE);
    conn.createWorkbook(() -> {
      buffered.reset();
      // The close shield keeps a reader that closes its stream from closing the buffer, which the
      // fallback still needs to read.
      return CloseShieldInputStream.wrap(buffered);
    }, null, conn.untrustedExcelFile);
    conn.forceIsOpen();
    return conn;
  }

  @Override
  public void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException {
    OlapFileSystem fs = context.getRootFileSystem();

    // The configured name is resolved through the root file system; the resulting file supplies a
    // fresh stream for each supplier call and the underlying File used by the fallback.
    final OlapFile trusted = fs.create(untrustedExcelFile);
    OlapLoggers.BUILDER.info("[excel] opening [stream:" + (!dontUseStream) + "] [" + untrustedExcelFile + "]");
    createWorkbook(trusted::createInputStream, trusted.__getUnderlying(), trusted.getUnderlyingAbsolutePathForUserError());
  }

  @Override
  public boolean isInvalid() {
    // Returns true exactly when the streaming reader was requested, that is when withoutFormulas
    // was true.
    return !dontUseStream;
  }

  /**
   * The supplier may be called twice: once for the streaming reader and again for the fallback
   * when no File is given.
   */
  private void createWorkbook(MySupplier<InputStream> inputStream, @Nullable File file, String fileNameForUser) {
    try {
      if (!dontUseStream) {
        try {
          // Keeps 100 rows in memory and reads with a 4096-byte buffer, so large sheets need not
          // be loaded whole.
          workbook = StreamingReader.builder()
              .rowCacheSize(100)
              .bufferSize(4096)
              .open(inputStream.get());
          return;
        } catch (Exception ignored) {
          // could not create StreamingReader : falling back to the regular workbook
        }
      }

      // Reached when streaming is off or its creation threw; a File is preferred over the stream
      // when one is available.
      if (file != null) {
        workbook = WorkbookFactory.create(file);
      } else {
        workbook = WorkbookFactory.create(inputStream.get());
      }

    } catch (FileNotFoundException ex) {
      // FileNotFoundException must be caught before IOException because it is a subclass;
      // otherwise it would be reported as a reading error.
      throw new OlapBuilderErrorException(ex, OlapExcelBuilderErrorCode.EXCEL_FILE_NOT_FOUND, fileNameForUser, ex.getMessage());
    } catch (IOException ex) {
      throw new OlapBuilderErrorException(ex, OlapExcelBuilderErrorCode.EXCEL_FILE_READING_ERROR, fileNameForUser, ex.getMessage());
    } catch (IllegalArgumentException ex) {
      // Argument errors raised while the workbook is built are reported as incorrect content
      // rather than as reading errors.
      throw new OlapBuilderErrorException(ex, OlapExcelBuilderErrorCode.EXCEL_FILE_INCORRECT_CONTENT, fileNameForUser, ex.getMessage());
    }
  }

  @Override
  protected void onClose() {
    // Close failures are ignored and the field is cleared in every case, so a later open starts
    // with no workbook.
    if (workbook != null) {
      try {
        workbook.close();
      } catch (IOException ignored) {
      }
    }
    workbook = null;
  }

  public Workbook _getWorkbook() {
    assertIsOpen();
    return workbook;
  }

  private Sheet getSheet(String sheetName) {
    assertIsOpen();

    Sheet sheet = workbook.getSheet(sheetName);
    if (sheet == null) {
      // A missing sheet raises EXCEL_SHEET_NOT_FOUND with the file name attached.
      throw new OlapBuilderErrorException(OlapExcelBuilderErrorCode.EXCEL_SHEET_NOT_FOUND, sheetName, untrustedExcelFile);
    }
    return sheet;
  }

  @Nullable
  public Sheet getSheet(OlapBuilderExcelDataTable dataTable) {
    return getSheet(dataTable.getSheetName());
  }

  /**
   * Keeps, in the workbook's sheet order, the names the filter accepts, and returns an empty list
   * when none match; it does not call assertIsOpen, so workbook must already be set.
   */
  public List<String> getSheetNames(CdFilter<String> filter) {
    List<String> dataTables = new ArrayList<>();
    for (Sheet sheet : workbook) {
      String sheetName = sheet.getSheetName();
      if (filter.accept(sheetName)) {
        dataTables.add(sheetName);
      }
    }
    return dataTables;
  }

  public Accessor getSheetAccessor(String sheetName, int headerRowIdx) {
    assertIsOpen();
    return new Accessor(getSheet(sheetName), headerRowIdx);
  }

  public void checkSheetExists(String sheetName) {
    assertIsOpen();
    // Matches the name exactly with equals, and reports only the sheet name, unlike the private
    // getSheet.
    if (getSheetNames(sheetName::equals).isEmpty()) {
      throw new OlapBuilderErrorException(OlapExcelBuilderErrorCode.EXCEL_SHEET_NOT_FOUND, sheetName);
    }

  }

  @FunctionalInterface
  public interface MySupplier<T> {
    T get() throws IOException;
  }

  /**
   * The constructor and iterator() share one forward-only row iterator, so the sheet's rows can be
   * traversed only once.
   */
  static class Accessor {
    private final Iterator<Row> iter;
    private final Row headerRow;
    private final Row firstDataRow;

    Accessor(Sheet sheet, Integer headerRowIdx) {
      this.iter = sheet.iterator();
      // Order matters: the header search consumes rows from iter, and the next remaining row
      // becomes firstDataRow. Example: with headerRowIdx 2, the first two rows the iterator yields
      // are skipped, the third is the header, and the fourth becomes the first data row.
      this.headerRow = getHeaderRow(headerRowIdx);
      this.firstDataRow = iter.hasNext() ? iter.next() : null;
    }

    boolean isEmptySheet() {
      return headerRow == null;
    }

    /**
     * count follows the rows the iterator yields, not the sheet's row numbers; if the index is
     * never reached (for instance when it is negative), every row is consumed and null is
     * returned, so the sheet is empty and firstDataRow is null too.
     */
    private Row getHeaderRow(Integer headerRowIdx) {
      int count = 0;
      while (iter.hasNext()) {
        final Row row = iter.next();
        if (row == null) {
          throw new CdShouldNotBeHereProgrammingException();
        }
        if (headerRowIdx == count++) {
          return row;
        }
      }
      return null;
    }

    public Row getHeaderRow() {
      return headerRow;
    }

    public Row getFirstDataRow() {
      return firstDataRow;
    }

    Iterator<Row> iterator() {
      // Each new iterator replays firstDataRow but then continues from wherever the shared
      // iterator stands.
      return new Iterator<>() {
        boolean gotFirst = false;

        @Override
        public boolean hasNext() {
          // Until firstDataRow has been returned, only its presence counts; after that the shared
          // iterator decides.
          return gotFirst ? iter.hasNext() : firstDataRow != null;
        }

        @Override
        public Row next() {
          if (gotFirst) {
            return iter.next();
          }
          gotFirst = true;
          return firstDataRow;
        }
      };
    }
  }
}
