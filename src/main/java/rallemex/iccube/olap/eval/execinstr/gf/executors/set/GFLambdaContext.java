/*
 * Bundles what one application of a lambda node over a tuple set needs: the evaluation context,
 * the function arguments, the lambda node, a callback that node creates for the context, and the
 * set with its dimensionality. The given tuple evaluator is wrapped in a GFLambdaTupleEvaluator_
 * that also receives this object, and registration and evaluation of lambda tuples are forwarded
 * to that wrapper. setupFT hands this object to the lambda node's asFT, which may return null.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors.set;

import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTupleNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator_;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;

import org.jetbrains.annotations.Nullable;

public class GFLambdaContext {
    private final GFContext context;
    private final GFFunctionArgs funArgs;
    private final GFApplyLambdaNode lambdaNode;
    private final GFApplyLambdaCallback callback;
    private final OlapTupleSet set;
    private final GFLambdaTupleEvaluator_ evaluator;
    private final OlapTupleDimensionality setDimensionality;

    public GFLambdaContext(GFContext context, GFTupleEvaluator evaluator, GFFunctionArgs funArgs,
                           GFApplyLambdaNode lambdaNode, OlapTupleSet set) {
        this.context = context;
        // Only context is assigned at this point, so the wrapper's constructor cannot rely on the
        // other fields of this object, which are still null.
        this.evaluator = new GFLambdaTupleEvaluator_(this, evaluator);
        this.funArgs = funArgs;
        this.lambdaNode = lambdaNode;
        // The callback is created once for each lambda context and is bound to the evaluation
        // context passed in.
        this.callback = lambdaNode.createCallback(context);
        this.set = set;
        // The dimensionality is read from the set once, so the getter returns the value the set
        // had at construction.
        this.setDimensionality = set.getTupleDimensionality();
    }

    @Nullable
    public GFLambda setupFT() {
        return lambdaNode.asFT(this);
    }

    public GFContext getEvalContext() {
        return context;
    }

    public GFFunctionArgs getFunArgs() {
        return funArgs;
    }

    public GFApplyLambdaNode getLambdaNode() {
        return lambdaNode;
    }

    public GFApplyLambdaCallback getCallback() {
        return callback;
    }

    public OlapTupleSet getSet() {
        return set;
    }

    public OlapTupleDimensionality getSetDimensionality() {
        return setDimensionality;
    }

    public GFLambdaTuple registerLambdaTuple(GFTupleNode lambdaTuple) {
        return evaluator.registerLambdaTuple(lambdaTuple);
    }

    public void evaluateConstantTuples() {
        evaluator.evaluateConstantTuples();
    }

    /**
     * Passes the ordinal and the tuple of the current set element to the wrapped evaluator.
     */
    public void evaluateTuples(int iTupleOrdinal, OlapTuple iTuple) {
        evaluator.evaluateTuples(iTupleOrdinal, iTuple);
    }

}
