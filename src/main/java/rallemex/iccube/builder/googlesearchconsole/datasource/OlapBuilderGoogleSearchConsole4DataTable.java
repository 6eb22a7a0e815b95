/*
 * Describes a Search Console table for the OLAP builder: its settings are bound as XML attributes,
 * and its columns come from the comma-separated dimensions string plus four fixed metric columns
 * rather than from the service. buildRequest turns a start date into one query window. That window
 * is clipped to the data source's end date (today if unset) and to maxDaysForSingleQuery days.
 * doCreateFullTableRowReader hands the table to a row reader, which calls buildRequest again and
 * again, each time starting the day after the previous window ended, until it returns null.
 * Changing the dimensions forces a column refresh.
 */
package rallemex.iccube.builder.googlesearchconsole.datasource;

import com.google.api.services.searchconsole.v1.model.SearchAnalyticsQueryRequest;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.xml.CdLocalDateXmlAdapter;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@XmlRootElement(name = "GSCDataTable")
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapBuilderGoogleSearchConsole4DataTable
        extends OlapBuilderBaseDataTable<OlapBuilderGoogleSearchConsoleConnection> {

    public static final CdProperty START_DATE =
            new CdReadWriteProperty(OlapBuilderGoogleSearchConsole4DataTable.class, "startDate", false);
    public static final CdProperty END_DATE =
            new CdReadWriteProperty(OlapBuilderGoogleSearchConsole4DataTable.class, "endDate", false);
    public static final CdProperty DIMENSIONS =
            new CdReadWriteProperty(OlapBuilderGoogleSearchConsole4DataTable.class, "dimensions");
    public static final CdProperty MAX_DAYS_FOR_SINGLE_QUERY =
            new CdReadWriteProperty(OlapBuilderGoogleSearchConsole4DataTable.class, "maxDaysForSingleQuery", false);

    public static final String END_LOAD_DATE_COL_NAME = "icEndLoadDate";

    public static final DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * Comma-separated dimension names, with spaces around each name trimmed. Their order sets both
     * the column order and the order of each returned row's keys.
     */
    @XmlAttribute(required = true)
    protected String dimensions = "query,page,country,device,date";

    /**
     * Upper bound on days per query; null means one window from the start date to the end date.
     */
    @XmlAttribute(required = false)
    private Integer maxDaysForSingleQuery;

    @XmlJavaTypeAdapter(CdLocalDateXmlAdapter.class)
    @XmlAttribute(required = false)
    @Nullable
    private LocalDate startDate;
    @XmlJavaTypeAdapter(CdLocalDateXmlAdapter.class)
    @XmlAttribute(required = false)
    @Nullable
    private LocalDate endDate;

    protected OlapBuilderGoogleSearchConsole4DataTable() {
    }

    protected OlapBuilderGoogleSearchConsole4DataTable(String tableName) {
        super(tableName);
    }

    OlapBuilderGoogleSearchConsole4DataSource getTypedDS() {
        return (OlapBuilderGoogleSearchConsole4DataSource) getDataSource();
    }

    public boolean isNameReadOnly() {
        return false;
    }

    public String getInternalFriendlyTypeName() {
        return "GA4 Table";
    }

    public boolean isDiscoveredInDataSource() {
        return false;
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(
            OlapRuntimeContext context,
            OlapBuilderGoogleSearchConsoleConnection connection,
            OlapBuilderErrorManager errorManager
    ) {
        // Discovery and refresh share one implementation because columns are derived from the
        // settings, not from the service.
        return doDiscoverAllColumnsForRefresh(context, connection, errorManager);
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(
            OlapRuntimeContext context,
            OlapBuilderGoogleSearchConsoleConnection connection,
            OlapBuilderErrorManager errorManager
    ) {
        // Each dimension becomes a column named with a D- prefix, typed DATE only for the exact
        // name date; for example "query, date" gives D-query (STRING) and D-date (DATE). The four
        // metric columns are always appended after them, so a null dimensions string still yields
        // four columns.
        List<IOlapBuilderDataColumnDef> fake = new ArrayList<>();
        if (dimensions != null) {
            Arrays.stream(dimensions.split(","))
                    .map(String::trim)
                    .forEach(s -> fake.add(
                            new OlapBuilderDataColumn(s.equals("date") ? OlapBuilderInputType.DATE : OlapBuilderInputType.STRING, "D-", "D-" + s)
                    ));
        }
        fake.add(new OlapBuilderDataColumn(OlapBuilderInputType.INTEGER, "M-", "M-CLICKS"));
        fake.add(new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, "M-", "M-POSITIONS"));
        fake.add(new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, "M-", "M-CTR"));
        fake.add(new OlapBuilderDataColumn(OlapBuilderInputType.INTEGER, "M-", "M-IMPRESSIONS"));
        return fake;
    }

    @Nullable
    SearchAnalyticsQueryRequest buildRequest(
            LocalDate startDate
    ) {
        // The end date is read from the data source, not from this table's endDate field; with
        // none set, today is used.
        LocalDate endDate = this.getTypedDS().getEndDate();
        endDate = endDate == null ? new LocalDate() : endDate;
        // Null tells the reader that every window has been read. startDate must not be null here,
        // or isAfter throws.
        if (startDate.isAfter(endDate)) {
            return null;
        }

        // Clips the window to maxDaysForSingleQuery days inclusive: with 7, the window ends six
        // days after the start, unless the end date is already nearer, in which case the end date
        // stays.
        if (maxDaysForSingleQuery != null) {
            LocalDate maxEndDate = startDate.plusDays(maxDaysForSingleQuery - 1);
            if (maxEndDate.isBefore(endDate)) {
                endDate = maxEndDate;
            }
        }

        // Dimensions are sent in the same trimmed order that discovery uses for the columns, which
        // is what lets the reader match row keys to columns by position.
        List<String> dimensions =
                Arrays.stream(this.dimensions.split(","))
                        .map(String::trim)
                        .toList();

        // The data source's row limit applies to this single window's request.
        return new SearchAnalyticsQueryRequest()
                        .setStartDate(startDate.toString(OlapBuilderGoogleSearchConsole4DataTable.format))
                        .setEndDate(endDate.toString(OlapBuilderGoogleSearchConsole4DataTable.format))
                        .setDimensions(dimensions)
                        .setRowLimit(this.getTypedDS().getRowLimit());
    }

    protected IOlapBuilderTableRowReader<OlapBuilderGoogleSearchConsoleConnection> doCreateFullTableRowReader(
            OlapBuilderContext context,
            OlapBuilderConnectionPool connectionPool,
            int maxRowCount
    ) {
        // The reader keeps this table and calls back into buildRequest and getTypedDS for each
        // window.
        return new OlapBuilderGoogleSearchConsole4RowReader(context, connectionPool, maxRowCount, this);
    }

    @Override
    public boolean isRefreshColumnOnUpdate(IOlapBuilderDataTableDef newTable) {
        // Beyond the base class's checks, any textual change of the dimensions string refreshes
        // the columns, including reordering or spacing. newTable must be of this class, or the
        // cast throws ClassCastException.
        if (super.isRefreshColumnOnUpdate(newTable)) {
            return true;
        }
        OlapBuilderGoogleSearchConsole4DataTable tableUpdate = (OlapBuilderGoogleSearchConsole4DataTable) newTable;
        return !Objects.equals(dimensions, tableUpdate.dimensions);
    }
}
