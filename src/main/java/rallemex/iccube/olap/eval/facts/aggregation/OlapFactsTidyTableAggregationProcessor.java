/*
 * Passes fact-scan callbacks on to a tidy-table aggregator: a partitioned fact page is handed over
 * as it is, row ranges are split into single row ids, and asScalarEntity returns what the
 * aggregator has built.
 */
package rallemex.iccube.olap.eval.facts.aggregation;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactsTidyTableAggregationProcessor extends OlapFactsAggregationProcessor {
    private final OlapScalarEntityFactColumn.Aggregator aggregator;


    public OlapFactsTidyTableAggregationProcessor(OlapScalarEntityFactColumn.Aggregator aggregator) {
        this.aggregator = aggregator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OlapScalarEntity asScalarEntity() {
        return aggregator.asScalarEntity();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onRange(int startRowId, int endRowId) {
        // The end row id is exclusive: a range from 10 to 13 passes rows 10, 11 and 12.
        for (int i=startRowId; i<endRowId; i++) {
            onPoint( i );
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPoint(int point) {
        aggregator.aggregate( point );
        return true;
    }

    @Override
    public boolean onApplied() {
        return true;
    }

    @Override
    public void processingPartitionedFactPage(N_FactPage factPage){
        // For the tidy-table aggregator, this selects the page whose list receives the row ids
        // that follow.
        aggregator.aggregate( factPage );
    }
}
