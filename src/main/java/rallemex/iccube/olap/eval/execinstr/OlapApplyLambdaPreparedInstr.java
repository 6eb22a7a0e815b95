/*
 * Base for prepared function calls that take lambda arguments. It holds the call, its raw argument
 * instructions, the function, the prepared arguments and a callback factory, all for subclasses to
 * use when they build their evaluation-tree nodes. getLambda turns the argument at a given
 * position into a tree node. setupNodeFromSetDimensionality gives subclasses a ready empty node
 * when a set's dimensionality is known to be empty. Validation walks every prepared argument.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFEmptyApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public abstract class OlapApplyLambdaPreparedInstr<NODE extends GFApplyLambdaNode> extends OlapPreparedInstr<OlapFunctionCallInstr> {
  protected final OlapFunctionCallInstr functionCallInstr;
  protected final OlapInstr[] functionCallArgInstrs;
  protected final OlapFunction function;
  protected final OlapPreparedInstr[] instrs;
  protected final GFApplyLambdaCallbackFactory<NODE> callbackFactory;

  public OlapApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] instrs, GFApplyLambdaCallbackFactory<NODE> callbackFactory) {
    super(functionCallInstr);
    this.functionCallInstr = functionCallInstr;
    this.functionCallArgInstrs = functionCallArgInstrs;
    this.function = function;
    this.instrs = instrs;
    this.callbackFactory = callbackFactory;
  }

  @Nullable
  protected GFNode getLambda(GFNodeBuildContext context, int pos) {
    GFNode lambda;
    // A position at or past the end of instrs yields null, so callers must handle a missing
    // argument; with two arguments, pos 2 returns null.
    if(instrs.length > pos) {
      OlapPreparedInstr lambdaInstr = instrs[pos];
      // Only a lambda whose expression is a tuple or literal is built for value evaluation; any
      // other prepared instruction at this position is built with false.
      boolean lambdaMarkedForValueEvaluation = (lambdaInstr instanceof OlapLambdaPreparedInstr) && (((OlapLambdaPreparedInstr)lambdaInstr).getExpr().isTupleOrLiteral());
      lambda = lambdaInstr.buildGFTree(context, lambdaMarkedForValueEvaluation);
    }
    else {
      lambda = null;
    }
    return lambda;
  }

  @Nullable
  protected static GFNode setupNodeFromSetDimensionality(OlapFunctionCallInstr functionCallInstr, boolean markedForValueEvaluation, @Nullable OlapTupleDimensionality dimensionality) {
    // A null dimensionality returns null, the same as a non-empty one, so callers get a node only
    // in the known-empty case and must build their usual node otherwise.
    if(dimensionality != null && dimensionality.isEmpty()) {
      return new GFEmptyApplyLambdaNode(markedForValueEvaluation, functionCallInstr);
    }
    return null;
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    // Every argument, lambdas included, is validated in array order against the same shared
    // validation context.
    for(OlapPreparedInstr pInstr : instrs) {
      pInstr.validate(context, validated);
    }
  }
}
