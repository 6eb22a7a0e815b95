/*
 * Immutable holder for a query string, a script string and three optional axis and header strings.
 * The constructor turns a null or blank query or script into an empty string, so those two are
 * never null while the other three may be. equals and hashCode compare all five fields, and sizeOf
 * estimates memory use from a shared shallow size plus each string's own size.
 */
package rallemex.iccube.olap.component.context.cache;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdStringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GviExecuteDataSourceQueryParams {

    /**
     * Shallow size of one instance, shared by all instances and measured by the first sizeOf call;
     * -1 means it has not been measured yet.
     */
    private static long SHALLOW_SIZE_OF = -1;

    @NotNull private final String mdx;
    @NotNull private final String rScript;
    @Nullable private final String axisColumns;
    @Nullable private final String axisMdxBuilder;
    @Nullable private final String headerMdxBuilder;

    public GviExecuteDataSourceQueryParams(String mdx,
                                           String rScript,
                                           String axisColumns,
                                           String axisMdxBuilder,
                                           String headerMdxBuilder) {
        // Blank text such as "  " is stored as "", so a null, blank or empty query gives equal
        // objects with the same hash.
        this.mdx = CdStringUtils.isNotNullAndNotBlank(mdx) ? mdx : "";
        this.rScript = CdStringUtils.isNotNullAndNotBlank(rScript) ? rScript : "";
        this.axisColumns = axisColumns;
        this.axisMdxBuilder = axisMdxBuilder;
        this.headerMdxBuilder = headerMdxBuilder;
    }

    public long sizeOf() {
        // The shallow part covers the object and its five references; the string contents are
        // added below.
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        size += CdRamUsageEstimator.sizeOf(mdx);
        size += CdRamUsageEstimator.sizeOf(rScript);
        // The three optional strings add nothing to the size when they are null.
        if (axisColumns != null) {
            size += CdRamUsageEstimator.sizeOf(axisColumns);
        }
        if (axisMdxBuilder != null) {
            size += CdRamUsageEstimator.sizeOf(axisMdxBuilder);
        }
        if (headerMdxBuilder != null) {
            size += CdRamUsageEstimator.sizeOf(headerMdxBuilder);
        }
        return size;
    }

    @NotNull
    public String getMdx() {
        return mdx;
    }

    @NotNull
    public String getRScript() {
        return rScript;
    }

    @Nullable
    public String getAxisColumns() {
        return axisColumns;
    }

    @Nullable
    public String getAxisMdxBuilder() {
        return axisMdxBuilder;
    }

    @Nullable
    public String getHeaderMdxBuilder() {
        return headerMdxBuilder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        GviExecuteDataSourceQueryParams that = (GviExecuteDataSourceQueryParams) o;

        if (mdx != null ? !mdx.equals(that.mdx) : that.mdx != null)
            return false;
        if (rScript != null ? !rScript.equals(that.rScript) : that.rScript != null)
            return false;
        if (axisColumns != null ? !axisColumns.equals(that.axisColumns) : that.axisColumns != null)
            return false;
        if (axisMdxBuilder != null ? !axisMdxBuilder.equals(that.axisMdxBuilder) : that.axisMdxBuilder != null)
            return false;
        return headerMdxBuilder != null ? headerMdxBuilder.equals(that.headerMdxBuilder) : that.headerMdxBuilder == null;
    }

    @Override
    public int hashCode() {
        // Hash combination with multiplier 31; a null field adds 0, which matches the null
        // handling in equals.
        int result = mdx != null ? mdx.hashCode() : 0;
        result = 31 * result + (rScript != null ? rScript.hashCode() : 0);
        result = 31 * result + (axisColumns != null ? axisColumns.hashCode() : 0);
        result = 31 * result + (axisMdxBuilder != null ? axisMdxBuilder.hashCode() : 0);
        result = 31 * result + (headerMdxBuilder != null ? headerMdxBuilder.hashCode() : 0);
        return result;
    }
}
