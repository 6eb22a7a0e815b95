/*
 * Execution context for a drillthrough select. It copies the settings of an existing select
 * context and adds a collector built with a row limit and the requested return columns.
 * Cell-evaluation callbacks are forwarded to the collector. factPageAggregationHelper returns a
 * collector-backed helper only while the GF context is evaluating cells, and a shared
 * no-drillthrough instance otherwise. The gathered rows are read through getCollection.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.cluster.node.context.N_CellDrillthroughContext;
import rallemex.iccube.cluster.node.context.N_FactPageAggregationHelper;
import rallemex.iccube.cluster.node.context.N_NoDrillthroughContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughCollection;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughCollector;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturn;

import java.util.List;

@CdThreadSupport(value = CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapDrillthroughStatementExecutionContext extends OlapSelectStatementExecutionContext {
    private final OlapDrillthroughCollector collector;

    public OlapDrillthroughStatementExecutionContext(OlapSelectStatementExecutionContext statementExecutionContext,
                                                     int maxRows,
                                                     List<OlapDrillthroughReturn> returns) {
        // The collector is built from the original context, not from this new one, and is handed
        // to the private constructor so that the field can stay final.
        this(statementExecutionContext, new OlapDrillthroughCollector(statementExecutionContext,
                                                                      maxRows,
                                                                      returns));
    }

    private OlapDrillthroughStatementExecutionContext(OlapSelectStatementExecutionContext statementExecutionContext,
                                                      OlapDrillthroughCollector collector) {
        // Every setting is copied from the source context except two boolean arguments, which are
        // always false here.
        super(statementExecutionContext.isAIValidation(),
              statementExecutionContext.getRequestContext(),
              statementExecutionContext.getRequestProperties(),
              statementExecutionContext.getAnnotations(),
              statementExecutionContext.getInstrExecListener(),
              false,
              false,
              statementExecutionContext.getSchema(),
              statementExecutionContext.getCube());

        this.collector = collector;
    }

    @Override
    public String getUsage() {
        // Prefixes the parent usage string, so a usage of "select" becomes "drillthrough select".
        return "drillthrough " + super.getUsage();
    }

    public OlapDrillthroughCollection getCollection() {
        return collector.getCollection();
    }

    @Override
    public void onCellsEvaluationStarted(boolean cellOrdinalOnly) {
        // Only this callback runs the inherited logic first. The multi-cell and done callbacks
        // replace the inherited behavior and notify only the collector.
        super.onCellsEvaluationStarted(cellOrdinalOnly);

        collector.onCellsEvaluationStarted();
    }

    @Override
    public void onMultiCellsEvaluationStarted() {
        collector.onMultiCellsEvaluationStarted();
    }

    @Override
    public void onCellsEvaluationDone() {
        collector.onCellsEvaluationDone();
    }

    @Override
    public boolean isDrillthroughActive() {
        // Always true, so shared evaluation code can detect that rows are being collected.
        return true;
    }

    @Override
    public N_FactPageAggregationHelper factPageAggregationHelper(GFContext context) {
        // A new N_CellDrillthroughContext bound to the collector is created on each call during
        // cell evaluation; outside cell evaluation, the single shared INSTANCE is returned.
        return context.isCellEvaluation() ? new N_CellDrillthroughContext(collector, context) :
                N_NoDrillthroughContext.INSTANCE;
    }
}
