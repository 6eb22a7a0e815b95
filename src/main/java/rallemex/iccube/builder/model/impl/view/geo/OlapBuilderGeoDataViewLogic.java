/*
 * Adds geocoded columns to a single underlying table. Setup builds the output columns: copies of
 * the underlying selected columns first, then, for each address column, a latitude column, a
 * longitude column and, if enabled, a formatted-address column. onProcessingInit takes the geo
 * service from the engine context, and onNewRow geocodes every address in the row before wrapping
 * it. The wrapper resolves copied columns through underlyingColumnDefs and decodes added columns
 * from their index. Setup must run before rows arrive, because the wrapper reads
 * underlyingColCount, addFormattedAddress and the column map that setup fills.
 */
package rallemex.iccube.builder.model.impl.view.geo;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.def.OlapBuilderAbstractTableRow;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataViewLogic;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.service.geocoder.GeoCoderParameters;
import rallemex.iccube.olap.service.geocoder.GeoLocation;
import rallemex.iccube.olap.service.geocoder.GeoService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderGeoDataViewLogic extends OlapBuilderSingleTableDataViewLogic<OlapBuilderGeoDataView> {
    /**
     * Suffixes appended to each address column's name to name its added columns.
     */
    private static final String IC3_FORMATTED_ADDRESS_NAME = "#FormattedAddressName";
    private static final String IC3_LATITUDE = "#Latitude";
    private static final String IC3_LONGITUDE = "#Longitude";

    private GeoService geoService;

    private ArrayList<OlapBuilderDataColumn> newColumns;
    /**
     * getDataImpl treats column indices below this value as copied underlying columns and indices
     * at or above it as added geo columns.
     */
    private int underlyingColCount;

    private boolean addFormattedAddress;
    private String serviceLanguage;

    public OlapBuilderGeoDataViewLogic(OlapBuilderGeoDataView view) {
        super(view);
    }

    @Override
    public List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver) {
        // Clears mappings from an earlier setup so stale view columns don't remain as keys.
        underlyingColumnDefs.clear();

        IOlapBuilderTabularDataDef underlying = view.getDirectUnderlying();
        if (underlying == null) {
            return new ArrayList<IOlapBuilderDataColumnDef>();
        }

        addFormattedAddress = view.isAddFormattedAddress();
        serviceLanguage = view.getLanguage();

        newColumns = new ArrayList<>();

        List<IOlapBuilderDataColumnDef> addressCol = ((OlapBuilderGeoDataView) view).getAddressColDefs();
        IOlapBuilderDataColumnDef columnDef;
        // The order latitude, longitude, then optional formatted address must match the modulo
        // decoding in getDataImpl.
        for (int i = 0; i < addressCol.size(); i++) {
            columnDef = addressCol.get(i);
            newColumns.add(new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, "VIEW", columnDef.getName() + IC3_LATITUDE));
            newColumns.add(new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, "VIEW", columnDef.getName() + IC3_LONGITUDE));
            if (addFormattedAddress) {
                newColumns.add(new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "VIEW", columnDef.getName() + IC3_FORMATTED_ADDRESS_NAME));
            }
        }

        List<IOlapBuilderDataColumnDef> underlyingColumns = underlying.getSelectedColumns();
        underlyingColCount = underlyingColumns.size();
        List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
        underlyingColumns.forEach(col -> {
            // The copy becomes the view's column and the key that leads back to the original
            // column when reading row values.
            IOlapBuilderDataColumnDef forView = col.duplicateForView(null);
            columns.add(forView);
            underlyingColumnDefs.put(forView, col);
        });
        // Added columns follow all underlying columns, so an added column's relative position is
        // its index minus underlyingColCount.
        columns.addAll(newColumns);

        return columns;
    }

    @Override
    protected void onProcessingInit(OlapBuilderContext context) {
        super.onProcessingInit(context);
        OlapEngineRequestContext engineContext = context.getEngineContext();
        // onNewRow uses geoService, so this init must precede row processing.
        this.geoService = engineContext.getGeoService();
    }

    @Override
    public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data) {
        // All addresses are resolved once per row, before any value is read, giving one entry per
        // address column, or null where there was no result.
        List<GeoLocation> geoLocations = lookupLocations(data, ((OlapBuilderGeoDataView) view).getAddressColDefs());

        OlapBuilderAbstractTableRow viewDataRow = new OlapBuilderAbstractTableRow() {
            @Override
            public Object getDataImpl(IOlapBuilderDataColumnDef columnDef) {
                if (columnDef.getIndex() < underlyingColCount) {
                    IOlapBuilderDataColumnDef col = underlyingColumnDefs.get(columnDef);
                    if (col == null) {
                        // A copied column without a mapping means setup and row processing
                        // disagree.
                        throw new RuntimeException("internal error : missing column [" + columnDef.getName() + "]");
                    }
                    return data.getJavaNativeDataValue(col);
                }

                // added columns come in groups per address column: latitude, longitude [, formatted address]
                int addCols = addFormattedAddress ? 3 : 2;
                // Example: with underlyingColCount 4 and formatted address on, index 9 gives
                // relPos 5, locPos 1, locType 2, the formatted address of the second address
                // column; with it off, relPos 5 gives locPos 2, locType 1, the longitude of the
                // third.
                int relPos = columnDef.getIndex() - underlyingColCount;
                int locPos = relPos / addCols;
                int locType = relPos % addCols;

                GeoLocation geo = geoLocations.get(locPos);
                // A null or unresolved address makes every added column of that group null.
                if (geo == null) {
                    return null;
                }

                switch (locType) {
                    case 0:
                        return geo.lat;
                    case 1:
                        return geo.lng;
                    // Reached only when addFormattedAddress gives groups of three and locType is
                    // 2.
                    default:
                        return geo.fAddress;
                }
            }
        };

        return view.fireTableNewRow(context, originalTable, partition, rowNb, viewDataRow);
    }


    /**
     * Keeps the address-column order used in setup, so locPos indexes this list directly.
     */
    private List<GeoLocation> lookupLocations(IOlapBuilderTableRow data, List<IOlapBuilderDataColumnDef> addressColDefs) {
        List<GeoLocation> locations = new ArrayList<>();
        GeoLocation loc;
        IOlapBuilderDataColumnDef columnDef;
        for (int i = 0; i < addressColDefs.size(); i++) {
            columnDef = addressColDefs.get(i);
            loc = lookupLocation(data, columnDef);
            locations.add(loc);
        }
        return locations;
    }

    private GeoLocation lookupLocation(IOlapBuilderTableRow data, IOlapBuilderDataColumnDef addressCol) {
        // The address value is cast to String, so a non-string value throws a ClassCastException
        // here.
        String lookupAddress = (String) data.getJavaNativeDataValue(addressCol);
        if (lookupAddress != null) {
            List<GeoLocation> res;
            try {
                // One service call per non-null address per row, using the language captured at
                // setup.
                res = geoService.service(new GeoCoderParameters(serviceLanguage, lookupAddress));
            } catch (Exception ex) {
                OlapLoggers.BUILDER.error("[GeoService] could not retrieve the locations", ex);
                // The failure is logged and rethrown, so it leaves onNewRow instead of producing
                // null columns.
                throw new RuntimeException("GeoService Error :" + ex.getLocalizedMessage());
            }
            // Only the first candidate is used; a null or empty result falls through to null.
            if (res != null && !res.isEmpty()) {
                return res.get(0);
            }
        }
        return null;
    }
}
