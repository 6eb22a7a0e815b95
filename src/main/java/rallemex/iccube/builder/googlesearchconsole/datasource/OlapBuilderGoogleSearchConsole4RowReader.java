/*
 * Streams Search Console rows as OLAP builder table rows, one date window at a time. doInit opens
 * the connection and sets the first window's start: the data source's start date, or one month
 * before today. It also numbers the table's D- columns in order. doNextRow loads windows through
 * the table's buildRequest until one has rows or none remain. It then wraps each API row in a row
 * object that answers dimension columns from the row's keys and metric columns from its clicks,
 * position, impressions and CTR. The fields rows, i and startDate carry the position between
 * calls, so doInit must run before doNextRow.
 */
package rallemex.iccube.builder.googlesearchconsole.datasource;

import com.google.api.services.searchconsole.v1.model.ApiDataRow;
import com.google.api.services.searchconsole.v1.model.SearchAnalyticsQueryRequest;
import com.google.api.services.searchconsole.v1.model.SearchAnalyticsQueryResponse;

import rallemex.common.collection.CdCollections;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.OlapBuilderAbstractTableRow;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class OlapBuilderGoogleSearchConsole4RowReader
        extends OlapBuilderAbstractTableRowReader<
        OlapBuilderGoogleSearchConsole4DataTable,
        OlapBuilderGoogleSearchConsoleConnection> {

    private static final Map<Integer, DateTimeFormatter> formatters = new HashMap<>();

    static {
        formatters.put("yyyyMMdd".length(), DateTimeFormat.forPattern("yyyyMMdd"));
        formatters.put("yyyyMMddHH".length(), DateTimeFormat.forPattern("yyyyMMddHH"));
        formatters.put("yyyyMMddHHmm".length(), DateTimeFormat.forPattern("yyyyMMddHHmm"));
    }

    private List<ApiDataRow> rows;
    private int offset = 0;
    /**
     * Maps each dimension column to its position among the D- columns; cleared and rebuilt on
     * every doInit.
     */
    private Map<IOlapBuilderDataColumnDef, Integer> colMapper = new HashMap<>();
    private int i = -1;
    private LocalDate startDate;

    protected OlapBuilderGoogleSearchConsole4RowReader(
            OlapBuilderContext context,
            OlapBuilderConnectionPool connectionPool,
            int maxRowCount,
            OlapBuilderGoogleSearchConsole4DataTable table
    ) {
        super(
                context,
                connectionPool,
                maxRowCount,
                table,
                "Google Analytics V4 Data Table"
        );
    }

    @Override
    public void doInit() {
        this.initConnection();
        offset = 0;
        colMapper.clear();
        startDate = table.getTypedDS().getStartDate();
        // With no start date configured, reading starts one month before today.
        startDate = startDate == null ? new LocalDate().minusMonths(1) : startDate;
        int idx = 0;
        // The index counts only D- columns in getAllColumns order, so it matches a row's key
        // position only while that order follows the dimensions string, as discovery builds it.
        for (IOlapBuilderDataColumnDef column : table.getAllColumns()) {
            if (column.getTableType() != null && column.getTableType().startsWith("D-")) {
                colMapper.put(column, idx++);
            }
        }
    }

    @Override
    public void done() {
        super.done();
    }

    @Override
    public boolean isRowSafe() {
        return true;
    }

    // Queries the next date window; false, with no rows, once the end date has been passed.
    private boolean loadPage() {
        // Cleared first so that a finished window list, or a thrown error, leaves no stale rows
        // behind.
        rows = Collections.emptyList();

        SearchAnalyticsQueryRequest request =
                table.buildRequest(startDate);
        if (request == null) {
            return false;
        }
        // The next window starts the day after this one's end. It is read back from the request
        // because buildRequest may have clipped it, and it is set before the query runs, so each
        // window is requested once.
        startDate = OlapBuilderGoogleSearchConsole4DataTable.format.parseLocalDate(request.getEndDate()).plusDays(1);
        try {
            // A fresh client is built for each window because getSearchConsole creates a new one
            // on every call; the data source's domain names the site being queried.
            SearchAnalyticsQueryResponse response =
                    connection.getSearchConsole()
                            .searchanalytics()
                            .query(table.getTypedDS().getDomain(), request)
                            .execute();
            rows = response.getRows();
            // A response without rows comes back as null; an empty list lets doNextRow move on to
            // the next window.
            if (rows == null) {
                rows = Collections.emptyList();
            }
            i = 0;
        } catch (IOException e) {
            // Any I/O failure stops the read with an IO_ERROR.
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, e);
        }
        return true;
    }

    @Nullable
    @Override
    public IOlapBuilderTableRow doNextRow() {
        // -1 means nothing has been loaded yet, so the first call fetches the first window. A
        // window without rows is passed over: reading ends after the end date's window.
        while (i == -1 || i >= rows.size()) {
            if (!loadPage()) {
                return null;
            }
        }
        // The row object captures this API row, and values are looked up only when a column is
        // asked for.
        ApiDataRow row = rows.get(i++);
        return new OlapBuilderAbstractTableRow() {

            @Nullable
            @Override
            protected Object getDataImpl(
                    IOlapBuilderDataColumnDef columnDef
            ) {
                String name = columnDef.getName();
                if (name == null) {
                    return null;
                }

                // Dimension columns are answered by key position; a key list shorter than the
                // index yields the null default of getSafe.
                Integer dimensionIdx =
                        colMapper.get(columnDef);
                if (dimensionIdx != null) {
                    List<String> keys = row.getKeys();
                    String dimValue =
                            CdCollections.getSafe(keys, dimensionIdx, null);
                    // Any dimension whose column name ends with date is parsed, such as D-date
                    // from discovery.
                    if (dimValue != null && name.endsWith("date")) {
                        return safeParseDate(dimValue);
                    }
                    return dimValue;
                }
                // Metric columns are matched by the exact names discovery gives them; any other
                // column yields null.
                if (name.equals("M-CLICKS")) {
                    return row.getClicks();
                } else if (name.equals("M-POSITIONS")) {
                    return row.getPosition();
                } else if (name.equals("M-IMPRESSIONS")) {
                    return row.getImpressions();
                } else if (name.equals("M-CTR")) {
                    return row.getCtr();
                }

                return null;
            }

            // Joda's ISO parser turns a yyyy-MM-dd key into a LocalDate. Anything it rejects is
            // returned as the raw string instead of failing the row.
            private static Comparable<? extends Comparable<?>> safeParseDate(String dimValue) {
                try {
                    return LocalDate.parse(dimValue);
                } catch (Exception ex) {
                    return dimValue;
                }
            }
        };
    }
}
