/*
 * Describes one sheet of an Excel workbook as a table that can be read from XML, and finds its
 * columns from a header row. Discovery opens a sheet accessor at the 0-based start row taken from
 * headerRowNumber. It parses each text or numeric header cell with the column-definition parser,
 * and it takes the column type from the cell below it in the first data row. At read time the row
 * reader calls createMapping on the same header row, which maps each selected column name to its
 * cell index. The static getCellType and isDateCell are also used by the row class to turn cells
 * into values.
 */
package rallemex.iccube.builder.excel.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.excel.errors.OlapExcelBuilderErrorCode;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.builder.goodies.headerdef.column.OlapBuilderColumnDefinitionParser;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "excelDataTable")
public class OlapBuilderExcelDataTable extends OlapBuilderBaseDataTable<OlapBuilderExcelConnection> implements IOlapBuilderJaxbListener {
    public static final CdProperty SHEET_NAME = new CdReadProperty(OlapBuilderExcelDataTable.class, "sheetName");
    public static final CdProperty START_ROW_NUMBER = new CdReadWriteProperty(OlapBuilderExcelDataTable.class, "headerRowNumber", false);
    public static final CdProperty TRIMSTRINGS = new CdReadWriteProperty(OlapBuilderExcelDataTable.class, "trimStrings");
    public static final CdProperty ADDROWNUMBER =
        new CdReadWriteProperty(OlapBuilderExcelDataTable.class, "addRowNumber");
    /**
     * Name of the optional extra column; the row class answers it with the 1-based Excel row
     * number instead of a cell value.
     */
    public final static String COL_ROWNUM_NAME = "#RowNumber";

    @XmlAttribute(required = false)
    private String sheetName;

    @XmlAttribute(required = false)
    private boolean trimStrings;

    /**
     * 1-based number of the header row; null means the first row, and getActualStartRows turns it
     * into a 0-based index.
     */
    @XmlAttribute(required = false)
    @Nullable
    private Integer headerRowNumber;

    /**
     * When set, discovery puts the row-number column ahead of all header columns.
     */
    @XmlAttribute(required = false)
    private boolean addRowNumber;

    public OlapBuilderExcelDataTable() {
    }

    public OlapBuilderExcelDataTable(String sheetName) {
        super(sheetName);

        this.sheetName = sheetName;
    }

    public OlapBuilderExcelDataTable(String sheetName, boolean trimStrings, boolean addRowNumber,
                                     List<IOlapBuilderDataColumnDef> columns) {
        super(sheetName, columns);

        this.sheetName = sheetName;
        this.trimStrings = trimStrings;
        this.addRowNumber = addRowNumber;
    }

    public boolean isNameReadOnly() {
        return false;
    }

    public void beforeMarshal() {
    }

    /**
     * When the XML has no sheetName attribute, the table name is used instead, so sheet lookups
     * never get a null name.
     */
    public void afterUnmarshal() {
        if(sheetName == null) {
            sheetName = getName();
        }
    }

    public String getInternalFriendlyTypeName() {
        return "Excel file Table";
    }

    @Nullable
    public Integer getHeaderRowNumber() {
        return headerRowNumber;
    }

    /**
     * Problems are reported through errorManager, not thrown, and the columns found so far are
     * returned, which may be an empty list.
     */
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context, OlapBuilderExcelConnection openedConnection,
                                                                             OlapBuilderErrorManager errorManager) {
        List<IOlapBuilderDataColumnDef> columns = new ArrayList<IOlapBuilderDataColumnDef>();

        final OlapBuilderExcelConnection.Accessor accessor = openedConnection.getSheetAccessor(getSheetName(), getActualStartRows());

        if (accessor.isEmptySheet()) {
            errorManager.addError(OlapExcelBuilderErrorCode.EXCEL_SHEET_IS_EMPTY, sheetName);
            return columns;
        }

        Row row = accessor.getHeaderRow();
        // Only cells that exist are counted, so a header row whose cells are all missing counts as
        // empty here.
        int cellCount = row.getPhysicalNumberOfCells();
        if (cellCount == 0) {
            errorManager.addError(OlapExcelBuilderErrorCode.EXCEL_SHEET_IS_EMPTY, sheetName);
            return columns;
        }

        if(addRowNumber) {
            columns.add(new OlapBuilderDataColumn(OlapBuilderInputType.INTEGER, "rownum", COL_ROWNUM_NAME));
        }

        // Up to the last cell, not the count of defined cells: columns after a missing header cell
        // are found too.
        for (int col = 0; col < row.getLastCellNum(); col++) {
            // Missing cells come back as BLANK instead of null, so gaps in the header are skipped
            // by the switch rather than failing.
            Cell cell = row.getCell(col, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
            CellType cellType = cell.getCellType();

            switch (cellType) {
                case BLANK:
                    // ignore blank cells
                    break;
                case NUMERIC:
                case STRING:
                    String columnName = getColumnNameFromCell(cell);
                    // A header with only one defined cell whose name is blank or whitespace means
                    // the whole sheet is treated as empty.
                    if(cellCount == 1 && StringUtils.isBlank(columnName)) {
                        errorManager.addError(OlapExcelBuilderErrorCode.EXCEL_SHEET_IS_EMPTY, sheetName);
                        return columns;
                    }
                    // Any other blank name is reported with its 0-based column index, and the loop
                    // goes on with the next cell.
                    if (StringUtils.isBlank(columnName)) {
                        errorManager.addError(OlapExcelBuilderErrorCode.EXCEL_COLUMN_NAME_IS_EMPTY, col, sheetName);
                        break;
                    }

                    OlapBuilderDataColumn column = OlapBuilderColumnDefinitionParser.getInstance().parse(columnName);

                    // detect String column type
                    // get type from Excel document if not configured in input name and output type is not forced from column name
                    final OlapBuilderExcelType columnType = getColumnType(accessor, col);

                    // A header with an explicit "<Type." marker keeps its parsed type. Otherwise a
                    // STRING result is replaced by the data cell's type. For example, header
                    // "Amount" over a cell holding 12.5 takes the numeric type.
                    if (!columnName.contains("<Type.")) {
                        if (column.getType() == OlapBuilderInputType.STRING) {
                            column.setType(columnType.getType());
                        }
                    }

                    // The Excel type of the first data cell is always recorded, even when the
                    // parsed type was kept.
                    column.setTableType(columnType.toString());

                    columns.add(column);
                    break;
                default:
                    // Boolean, formula and error header cells are reported and skipped, not turned
                    // into columns.
                    errorManager.addError(OlapExcelBuilderErrorCode.EXCEL_INCORRECT_CELL_TYPE_FOR_COLUMN, sheetName, col);
                    break;
            }
        }

        return columns;
    }

    /**
     * Shared by discovery and createMapping, so names match at read time. A numeric header is
     * printed as a double, so 2020 becomes "2020.0". Newlines become spaces, so a header written
     * over two lines becomes one name.
     */
    protected final String getColumnNameFromCell(Cell cell) {
        String colName = cell.getCellType() == CellType.STRING ? cell.getStringCellValue() :
                String.valueOf(cell.getNumericCellValue());

        return colName.replace("\n", " ");
    }

    /**
     * Refresh runs the same discovery through the base class's discoverAllColumns.
     */
    public List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(OlapRuntimeContext context, OlapBuilderExcelConnection connection,
                                                                           OlapBuilderErrorManager errorManager) {
        return discoverAllColumns(context, connection, errorManager);
    }

    /**
     * Maps the data cell's type onto the column type; blank, undefined and any other type all give
     * EXCEL_UNDEFINED.
     */
    private OlapBuilderExcelType getColumnType(OlapBuilderExcelConnection.Accessor sheet, int col) {
        Row row = sheet.getFirstDataRow();
        if (row == null) {
            return OlapBuilderExcelType.EXCEL_UNDEFINED;
        }
        Cell cell = row.getCell(col, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
        OlapBuilderExcelType cellType = getCellType(cell);
        switch (cellType) {
            case EXCEL_NUMERIC:
                return OlapBuilderExcelType.EXCEL_NUMERIC;
            case EXCEL_DATE:
                return OlapBuilderExcelType.EXCEL_DATE;
            case EXCEL_STRING:
                return OlapBuilderExcelType.EXCEL_STRING;
            case EXCEL_BOOLEAN:
                return OlapBuilderExcelType.EXCEL_BOOLEAN;
            case EXCEL_BLANK:
            case EXCEL_UNDEFINED:
                return OlapBuilderExcelType.EXCEL_UNDEFINED;
            default:
                return OlapBuilderExcelType.EXCEL_UNDEFINED;
        }
    }

    /**
     * The reader gets its connection from the pool and starts at the same 0-based row that
     * discovery used.
     */
    protected IOlapBuilderTableRowReader<OlapBuilderExcelConnection> doCreateFullTableRowReader(OlapBuilderContext context,
                                                                                                final OlapBuilderConnectionPool connectionPool,
                                                                                                final int maxRowCount) {
        return new OlapBuilderExcelDataTableRowReader(context, connectionPool, maxRowCount, this, getActualStartRows());
    }

    /**
     * Passes an already opened connection, which the reader uses in place of one from the pool.
     */
    public OlapBuilderExcelDataTableRowReader createFullTableRowReaderForGoogle(OlapBuilderContext context,
                                                        final OlapBuilderConnectionPool connectionPool,
                                                        final int maxRowCount, OlapBuilderExcelConnection connection) {
        return new OlapBuilderExcelDataTableRowReader(context, connectionPool, maxRowCount, this, connection, getActualStartRows());
    }

    /**
     * Turns the 1-based header row into a 0-based index: 3 gives 2, while 0, negative values and
     * null all give 0.
     */
    private int getActualStartRows() {
        return headerRowNumber == null ? 0 : Math.max(0, headerRowNumber - 1);
    }

    /**
     * Maps selected column names to cell indexes; a null header row gives an empty map. Headers
     * not chosen by lookupSelectedColumn are left out. If two headers resolve to the same column,
     * the later index overwrites the earlier one.
     */
    protected Map<String, Integer> createMapping(Row row) {
        final Map<String, Integer> columnMapping = new HashMap<String, Integer>();

        final int cellCount = row == null ? 0 : row.getLastCellNum();
        for (int col = 0; col < cellCount; col++) {
            final Cell cell = row.getCell(col, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
            // As in discovery, only text and numeric header cells name a column.
            if (cell.getCellType() != CellType.STRING && cell.getCellType() != CellType.NUMERIC) {
                continue;
            }

            final String columnName = getColumnNameFromCell(cell);

            final IOlapBuilderDataColumnDef column = OlapBuilderColumnDefinitionParser.getInstance().parse(columnName);
            final IOlapBuilderDataColumnDef columnDef = lookupSelectedColumn(column.getName());
            if (columnDef != null) {
                columnMapping.put(columnDef.getName(), col);
            }
        }

        return columnMapping;
    }

    /**
     * Classifies a cell; numeric cells with a date format count as EXCEL_DATE, and formulas are
     * judged by their cached result.
     */
    public static OlapBuilderExcelType getCellType(Cell cell) {
        return getICellType(cell, cell.getCellType(), false);
    }
    
    /**
     * Any RuntimeException thrown by the date-format check is taken to mean the cell is not a
     * date.
     */
    public static boolean isDateCell(Cell cell) {
        // Isn't there a nicer way to code this check??
        // TODO: better check if cell is a date
        try {
            return DateUtil.isCellDateFormatted(cell);
        }
        catch (RuntimeException ignored) {
            // ignored
            return false;
        }
    }

    /**
     * A FORMULA cell is classified once more from its cached result type. The rec flag stops a
     * second pass, so a formula result that is itself FORMULA gives EXCEL_UNDEFINED. Error and
     * other types fall to EXCEL_UNDEFINED at the end.
     */
    private static OlapBuilderExcelType getICellType(Cell cell, CellType cellType, boolean rec) {
        switch (cellType) {
            case BLANK:
                return OlapBuilderExcelType.EXCEL_BLANK;
            case NUMERIC: {
                final boolean isDate = isDateCell(cell); 
                    
                return isDate ? 
                        OlapBuilderExcelType.EXCEL_DATE : 
                        OlapBuilderExcelType.EXCEL_NUMERIC;
            }
            case STRING:
                return OlapBuilderExcelType.EXCEL_STRING;
            case BOOLEAN:
                return OlapBuilderExcelType.EXCEL_BOOLEAN;
            case FORMULA:
                if(rec) {
                    return OlapBuilderExcelType.EXCEL_UNDEFINED;
                }
                return getICellType(cell, cell.getCachedFormulaResultType(), true);
        }

        return OlapBuilderExcelType.EXCEL_UNDEFINED;
    }

    public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderExcelConnection>, IOlapBuilderDataTableDef<OlapBuilderExcelConnection>> getValidator() {
        return new OlapBuilderExcelDataTableValidator();
    }

    public boolean getTrimStrings() {
        return trimStrings;
    }

    /**
     * Excel tables provide no cache reader here, and the decorate step below hands the reader back
     * unchanged.
     */
    @Nullable
    protected IOlapBuilderTableRowReader createRowReaderForTableCacheRead(OlapBuilderContext context) {
        return null;
    }

    protected IOlapBuilderTableRowReader decorateRowReaderForTableCache(OlapBuilderContext context,
                                                                        IOlapBuilderTableRowReader reader) {
        return reader;
    }

    public String getSheetName() {
        return sheetName;
    }
}
