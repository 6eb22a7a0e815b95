/*
 * Packs three boolean flags into one int bit mask and reads them back through bit tests. Equality
 * and hashing use only that mask, so instances built with the same flags are interchangeable. It
 * also caches a shallow memory size shared by all instances.
 */
package rallemex.xmla.server.iccube.mddataset;

import rallemex.common.system.CdRamUsageEstimator;

public class XmlaDataSetSerializerParams {
    public static final XmlaDataSetSerializerParams NONE = new XmlaDataSetSerializerParams(false, false, false);

    /**
     * Cached once for the whole class, since every instance has the same layout; -1 means not yet
     * computed.
     */
    private static long SHALLOW_SIZE_OF = -1;

    private static final int IS_JPIVOT = 1;
    private static final int IS_TABLEAU = 2;
    private static final int IS_SEEK_TABLE = 4;

    private final int params;

    public XmlaDataSetSerializerParams(boolean isJPivot, boolean isTableau, boolean isSeekTable) {
        // Each flag sets its own bit, e.g. JPivot plus SeekTable gives 1 | 4 = 5.
        params = (isJPivot ? IS_JPIVOT : 0) | (isTableau ? IS_TABLEAU : 0) | (isSeekTable ? IS_SEEK_TABLE : 0);
    }

    public boolean isJPivot() {
        return (params & IS_JPIVOT) != 0;
    }

    public boolean isTableau() {
        return (params & IS_TABLEAU) != 0;
    }

    public boolean isSeekTable() {
        return (params & IS_SEEK_TABLE) != 0;
    }

    public long sizeOf() {
        return (SHALLOW_SIZE_OF != -1) ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        XmlaDataSetSerializerParams that = (XmlaDataSetSerializerParams) o;
        if (params != that.params) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The mask itself is the hash, so hashes stay within 0..7.
        return params;
    }
}
