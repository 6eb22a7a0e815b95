/*
 * Checks which GviExecuteDataSourceQueryParams count as equal, and how sizeOf grows with an
 * optional field.
 */
package rallemex.iccube.olap.component.context.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import rallemex.common.system.CdRamUsageEstimator;

import org.junit.jupiter.api.Test;

class GviExecuteDataSourceQueryParamsTest {

    @Test
    void equalityAndSizeRules() {
        GviExecuteDataSourceQueryParams blank = new GviExecuteDataSourceQueryParams(null, " ", "cols", null, null);
        GviExecuteDataSourceQueryParams empty = new GviExecuteDataSourceQueryParams("", null, "cols", null, null);
        // The first two fields treat null, "" and " " alike: (null, " ") equals ("", null), with
        // the same hash code.
        assertEquals(blank, empty);
        assertEquals(blank.hashCode(), empty.hashCode());
        // That folding does not cover the fourth field: "" there differs from null.
        assertNotEquals(blank, new GviExecuteDataSourceQueryParams(null, null, "cols", "", null));
        assertNotEquals(blank, new GviExecuteDataSourceQueryParams("SELECT", null, "cols", null, null));

        // A null optional field adds nothing; a set one adds its string.
        GviExecuteDataSourceQueryParams header = new GviExecuteDataSourceQueryParams(null, null, "cols", null, "header");
        assertEquals(blank.sizeOf() + CdRamUsageEstimator.sizeOf("header"), header.sizeOf());
    }
}
