package rallemex.iccube.olap.entity.scalar;

import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.exception.programming.CdNotImplementedProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.tidy.TidyTable;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.pub.olap.ITidyTable;

import gnu.trove.TIntArrayList;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Scalar holding row ids grouped by fact page. Each list holds the row ids collected for that
 * page.
 */
public class OlapTidyTableEntity extends OlapAbstractScalarEntity<OlapTidyTableEntity> {
    public static final String FRIENDLY_NAME = "TidyTable";
    public static int operatorIndex = OlapScalarOperators.createIndex(OlapTidyTableEntity.class);
    private final Map<N_FactPage, TIntArrayList> tidyTablePages;

    public OlapTidyTableEntity(Map<N_FactPage, TIntArrayList> tidyTablePages) {
        // The map is stored as given, without a copy. When the aggregator builds it, rows it adds
        // later show up here.
        this.tidyTablePages = tidyTablePages;
    }

    /**
     * @param options Options
     * @return Xmla type
     */
    @Override
    public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
        return CdXmlaSchemaType.DBTYPE_WSTR;
    }

    /**
     * @return As Xmla string
     */
    @Override
    public String asXmlaString() {
        return toString();
    }

    /**
     * @return As string
     */
    @Override
    public String asString() {
        return toString();
    }

    /**
     * @return As value
     */
    @Override
    public Object asValue() {
        // Returns the internal map itself, so callers see and can change this same instance.
        return tidyTablePages;
    }

    /**
     * @return Underlying jvm value type
     */
    @Override
    public Class getUnderlyingJavaNativeValueType() {
        return OlapTidyTableEntity.class;
    }

    /**
     * @return Operator index
     */
    @Override
    public int getOperatorIndex() {
        return operatorIndex;
    }

    /**
     * @return Returns type friendly name
     */
    @Override
    public String getFriendlyTypeName() {
        return FRIENDLY_NAME;
    }

    /**
     * @return As constant
     */
    @Override
    public OlapScalarEntity asConstant() {
        return this;
    }

    /**
     * @return Formatting numeric
     */
    @Override
    public boolean isFormattingNumeric() {
        return super.isFormattingNumeric();
    }

    /**
     * @param target Target java native value class
     * @return True if java native value convertible to target java native target type
     */
    @Override
    protected boolean doIsConvertibleToJavaType(Class target) {
        // Only the exact ITidyTable class is accepted as a target. Subtypes and supertypes return
        // false.
        return ITidyTable.class.equals(target);
    }

    /**
     * @param expectedClass Expected class
     * @return Attempts to convert entity to expected java native value object.
     */
    @Override
    @Nullable
    public Object doAsJavaNativeValue(Class<?> expectedClass) {
        if (ITidyTable.class.equals(expectedClass)) {
            // Each conversion builds a new TidyTable over the same map.
            return new TidyTable( tidyTablePages );
        }
        return null;
    }

    /**
     * @param o Other
     * @return True if equals to other
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass() ) return false;

        return tidyTablePages.equals(((OlapTidyTableEntity) o).tidyTablePages);
    }

    /**
     * @return Hash Code
     */
    @Override
    public int hashCode() {
        // The hash follows the page map, so it changes if that map is mutated after the entity
        // goes into a hashed collection.
        return tidyTablePages.hashCode();
    }

    /**
     * @return Tidy table default column value
     */
    @Override
    public Object toTidyTableValue() {
        throw new CdNotImplementedProgrammingException();
    }

    /**
     * @return Tidy table value, or null if no such value
     */
    @Override
    @Nullable
    public Object toTidyTableValueEx() {
        return toString();
    }

    /**
     * @return Tidy table entity type
     */
    @Override
    public OlapScalarEntityTidyType toTidyTableValueType() {
        return OlapScalarEntityTidyType.CHARACTER;
    }

    /**
     * @return String representation
     */
    @Override
    public String toString() {
        // Only a single-page table has a string form: the row-id list of that page. Zero or
        // several pages throw here. asString, asXmlaString, toTidyTableValueEx and gviTableCell
        // all go through this method, so they throw too.
        if (tidyTablePages.size() == 1){
            var rowNumbers = tidyTablePages.values().stream().findFirst();
            return rowNumbers.get().toString();
        }
        throw new CdShouldNotBeHereProgrammingException(  );
    }

    /**
     * @param context     Context
     * @param pattern     Pattern
     * @param locale      Locale
     * @return Java format string, or null if format string unspecified
     */
    @Override
    @Nullable
    public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * @param context Context
     * @param format  Format
     * @param locale  Locale
     * @return Excel format string or null
     */
    @Override
    @Nullable
    public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * @return True if specific formatter is exists
     */
    @Override
    public boolean hasSpecialFormatter() {
        return false;
    }

    /**
     * @param locale      Locale
     * @param formatString Format string
     * @return Formatted string
     */
    @Override
    public String specialFormat(Locale locale, String formatString) {
        throw new CdNotImplementedProgrammingException();
    }

    /**
     * @return Table cell value
     */
    @Override
    @Nullable
    public TableCell gviTableCell() {
        return new TableCell( toString() );
    }

    /**
     * @return Value type, or null if entity doesn't supported by GVI
     */
    @Override
    @Nullable
    public ValueType gviValueType() {
        return ValueType.TEXT;
    }

    /**
     * @param writer JSON writer
     * @return JSON writer
     */
    @Override
    public JsonWriter write(JsonWriter writer) {
        // JSON output is a fixed placeholder string and never the row ids.
        return writer.writeString( "[...]" );
    }

    /**
     * @param ignoreMembers Ignore members
     * @return Aggregated entity
     */
    @Override
    public OlapTidyTableEntity aggregate(OlapMember[] ignoreMembers, OlapMember olapMember, OlapScalarEntity foundEntity, OlapAggregationType aggregationType) {
        // An MDX null adds nothing, so this entity is returned unchanged.
        if(foundEntity.isMdxNull()){
            return this;
        }
        if (foundEntity instanceof OlapTidyTableEntity tidyTable){
            // Merges both page maps into an unmodifiable map. If both entities hold the same fact
            // page, toUnmodifiableMap throws IllegalStateException, so the two must cover distinct
            // pages.
            var newMap = Stream.concat(tidyTable.tidyTablePages.entrySet().stream(),this.tidyTablePages.entrySet().stream())
                    .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
            return new OlapTidyTableEntity(newMap);
        }
        // Any other non-null entity type cannot be merged with a tidy table.
        throw new RuntimeException( "internal error: inconsistent aggregation for NUMERIC entity [" + aggregationType + "]" );
    }
}
