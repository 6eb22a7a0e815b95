/*
 * Declares what a fast crossjoin and-tor reports about emptiness and how it adds into a fact page.
 * It also holds a callback that scans matched rows until any listed measure column has a non-null
 * fact.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.tor.OlapAbstractAndtor;

import java.util.List;

public interface N_FastCrossjoinAndTorAbstract {

    /**
     * By default, always-zero means just empty.
     */
    default boolean isAlwaysZero()
    {
        return isEmpty();
    }

    boolean isEmpty();
    boolean isNoEmpty();

    void addAndClear(N_FactPage factPage, S_FactTupleDef factTupleDef);

    /**
     * Sets the inherited isNoEmpty flag at the first point or range row where any measure column
     * has a non-null fact. It then returns false to stop the scan; true means keep scanning.
     */
    public static final class NoEmptyCallBackWithMeasures extends OlapAbstractAndtor.BaseNoEmptyCallBack {
        final private List<OlapScalarEntityFactColumn> measureColumns;
        public NoEmptyCallBackWithMeasures(List<OlapScalarEntityFactColumn> measureColumns) {
            this.measureColumns = measureColumns;
        }
        @Override
        public boolean onPoint(int point) {
            for (OlapScalarEntityFactColumn column : measureColumns) {
                // Every listed column must be nullable; a column without nulls throws here.
                if (!column.hasNulls()) {
                    throw new CdShouldNotBeHereProgrammingException();
                }
                if (!column.isNullFact(point)) {
                    isNoEmpty = true;
                    return false; // stop here
                }
            }
            return true;
        }

        @Override
        public boolean onRange(int startRowId, int endRowId) {
            for (OlapScalarEntityFactColumn column : measureColumns) {
                if (!column.hasNulls()) {
                    throw new CdShouldNotBeHereProgrammingException();
                }
                // Each column scans the whole range before the next is tried; for rows 3 to 6 the
                // first column checks 3, 4 and 5.
                for (int i = startRowId; i < endRowId; i++) {
                    if (!column.isNullFact(i)) {
                        isNoEmpty = true;
                        return false; // stop here
                    }
                }
            }
            return true;
        }
    }
}
