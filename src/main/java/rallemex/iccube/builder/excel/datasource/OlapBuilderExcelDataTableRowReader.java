/*
 * Streams the data rows of one Excel sheet for its table. doInit must run before doNextRow: it
 * opens a sheet accessor at the starting row, keeps the accessor's row iterator, and builds the
 * name-to-index mapping from the header row through table.createMapping. doNextRow then wraps each
 * row that has a non-blank cell in an OlapBuilderExcelTableRow, which shares that mapping. The
 * connection either comes from the pool or is given by the caller.
 */
package rallemex.iccube.builder.excel.datasource;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import java.util.Iterator;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

public class OlapBuilderExcelDataTableRowReader extends OlapBuilderAbstractTableRowReader<OlapBuilderExcelDataTable,
        OlapBuilderExcelConnection> {
    /**
     * Null when the pool constructor is used; doInit then opens a pooled connection, otherwise
     * this one is used.
     */
    private final OlapBuilderExcelConnection myConnection;
    /**
     * 0-based position of the header row, passed both to the accessor and used as the first value
     * of rowNum.
     */
    private final int startingPos;

    private Map<String,Integer> columnMapping;
    private Iterator<Row> rowIterator;
    private int rowNum;

    public OlapBuilderExcelDataTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount,
                                              OlapBuilderExcelDataTable table, int startingPos) {
        super(context, connectionPool, maxRowCount, table, table.getName());
        this.startingPos = startingPos;
        myConnection = null;
    }

    public OlapBuilderExcelDataTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
                                              int maxRowCount, OlapBuilderExcelDataTable table,
                                              OlapBuilderExcelConnection connection, int startingPos) {
        super(context, connectionPool, maxRowCount, table, table.getName());
        this.myConnection = connection;
        this.startingPos = startingPos;
    }

    public String getSheetName() {
        return table.getSheetName();
    }

    protected int numberOfHeaderRows() {
        return 1;
    }

    public void doInit() {
        OlapBuilderExcelConnection sheetConnection;

        if(myConnection == null) {
            initConnection();
            sheetConnection = connection;
        }
        else {
            sheetConnection =  myConnection;
        }

        final OlapBuilderExcelConnection.Accessor accessor = sheetConnection.getSheetAccessor(getSheetName(), startingPos);

        rowIterator = accessor.iterator();

        columnMapping = table.createMapping(accessor.getHeaderRow());

        // Counts rows handed out, starting from the header position and going up by one for each
        // call to doNextRow.
        rowNum = startingPos;
    }

    public boolean isRowSafe() {
        return true;
    }

    /**
     * Returns null when the iterator is done, and also for a null row or one whose cells are all
     * blank.
     */
    public IOlapBuilderTableRow doNextRow() {
        if (!rowIterator.hasNext()) {
            return null;
        }

        rowNum++;

        Row row = rowIterator.next();
        if (row != null) {
            boolean isEmpty = true;
            // Only cells that exist are scanned, and the first non-blank one ends the scan.
            Iterator<Cell> iter = row.cellIterator();
            while (iter.hasNext()) {
                Cell next = iter.next();
                if(next.getCellType() != CellType.BLANK) {
                    isEmpty = false;
                    break;
                }
            }
            if( !isEmpty) {
                return new OlapBuilderExcelTableRow(table, columnMapping, row);
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    public void done() {
        super.done();
    }

}
