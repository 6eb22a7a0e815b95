/*
 * Groups row ids by fact page and turns them into a tidy-table entity. A page passed to
 * aggregate(Comparable) becomes the current target, and each long value after that is appended to
 * that page's list, so a page must be selected before any row value arrives.
 */
package rallemex.iccube.olap.facts.column.aggregator;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapTidyTableEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import gnu.trove.TIntArrayList;

import java.util.HashMap;

public final class OlapFactColumnTidyTableAggregator extends OlapScalarEntityFactColumn.Aggregator {
    private final HashMap<N_FactPage, TIntArrayList> map = new HashMap<>();
    private TIntArrayList currentArrayList;

    /**
     * @param value Value
     */
    @Override
    public void aggregate(double value) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * @param value Value
     */
    @Override
    public void aggregate(long value) {
        // The value is narrowed to int, so ids above the int range wrap.
        currentArrayList.add( (int)value );
    }

    /**
     * @param value Value
     */
    @Override
    public void aggregate(Comparable value) {
        if (value instanceof N_FactPage page){
            // A page that is seen again reuses its existing list.
            currentArrayList = map.computeIfAbsent(page, (nFactPage) -> new TIntArrayList() );
            return;
        }
        throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * @return Scalar entity
     */
    @Override
    public OlapScalarEntity asScalarEntity() {
        // A page selected without rows leaves an empty list; if every list is empty, the result is
        // the empty entity.
        if ( map.values().stream().filter((item) -> !item.isEmpty()).findAny().isEmpty()){
            return OlapEmptyEntity.INSTANCE;
        }
        // The entity keeps this same map, so later calls on this aggregator change it.
        return new OlapTidyTableEntity( map );
    }
}
