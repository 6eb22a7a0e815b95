/*
 * Builds the evaluation node tree for a function call that walks a set and applies a lambda to its
 * items. buildGFTree turns the first prepared argument into the set node and asks getLambda for
 * the node at position 1. It builds the remaining arguments only when a lambda exists, then passes
 * everything, with the processing mode, callback factory and limit, to a
 * GFIteratorApplyLambdaNode. doValidate validates every prepared argument in array order.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.configuration.component.properties.OlapFilterProcessingMode;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFIteratorApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class OlapIteratorApplyLambdaPreparedInstr extends OlapPreparedInstr<OlapFunctionCallInstr> {
  private final OlapFilterProcessingMode mode;
  private final GFApplyLambdaCallbackFactory callbackFactory;
  protected final boolean nonEmptyFunction;
  protected final OlapInstr[] functionCallArgInstrs;
  protected final OlapFunction function;
  protected final OlapPreparedInstr[] instrs;
  protected final int limitFromContext;

  public OlapIteratorApplyLambdaPreparedInstr(OlapFilterProcessingMode mode,
                                              GFApplyLambdaCallbackFactory callbackFactory,
                                              boolean nonEmptyFunction,
                                              OlapFunctionCallInstr functionCallInstr,
                                              OlapInstr[] functionCallArgInstrs,
                                              OlapFunction function,
                                              OlapPreparedInstr[] instrs, int limitFromContext) {
    super(functionCallInstr);
    this.mode = mode;
    this.callbackFactory = callbackFactory;
    this.nonEmptyFunction = nonEmptyFunction;
    this.functionCallArgInstrs = functionCallArgInstrs;
    this.function = function;
    this.instrs = instrs;
    this.limitFromContext = limitFromContext;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // The set node is always built with the value-evaluation flag false; the caller's flag goes
    // only to the resulting node.
    GFNode set = instrs[0].buildGFTree(context, false);
    GFNode lambda = getLambda(context, 1);
    // When the lambda is null this array has one entry, the set, because getLambda returns null
    // only when instrs has no element at position 1.
    GFNode[] args = new GFNode[instrs.length];
    args[0] = set;
    if (lambda != null) {
      args[1] = lambda;
      for (int i = 2; i < instrs.length; i++) {
        args[i] = instrs[i].buildGFTree(context, false);
      }
    }
    return new GFIteratorApplyLambdaNode(mode, callbackFactory, nonEmptyFunction, markedForValueEvaluation,
        instr, functionCallArgInstrs, function, args, set, lambda, limitFromContext);
  }

  @Nullable
  protected GFNode getLambda(GFNodeBuildContext context, int pos) {
    // With instrs of length 1, position 1 is missing, so the result depends on nonEmptyFunction.
    if (instrs.length > pos) {
      OlapPreparedInstr lambdaInstr = instrs[pos];
      // Only a lambda wrapper whose body is a tuple or literal is built as marked for value
      // evaluation; any other prepared instruction gets false.
      boolean lambdaMarkedForValueEvaluation = lambdaInstr instanceof OlapLambdaPreparedInstr x && x.getExpr().isTupleOrLiteral();
      return lambdaInstr.buildGFTree(context, lambdaMarkedForValueEvaluation);
    }

    // Only the non-empty function variant may omit its lambda; any other call with a missing
    // lambda fails with a message naming the position, for example "[1]".
    if (nonEmptyFunction) {
      return null;
    }

    throw new RuntimeException("internal error : unexpected missing lambda expression [" +pos +"]");
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    for (OlapPreparedInstr pInstr : instrs) {
      pInstr.validate(context, validated);
    }
  }
}
