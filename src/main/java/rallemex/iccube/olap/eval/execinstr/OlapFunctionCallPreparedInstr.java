/*
 * Prepares a plain function call. Scalarity and the fast size estimate both come from the
 * function, the estimate also looking at the prepared arguments. Building the tree converts each
 * argument, using the function's declared argument types to decide whether it is evaluated as a
 * value, then wraps the results in a function call node. Validation visits every argument.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapFunctionCallPreparedInstr extends OlapPreparedInstr<OlapInstr> {
  protected final OlapFunctionCallInstr functionCallInstr;
  protected final OlapInstr[] functionCallArgInstrs;
  protected final OlapFunction function;
  protected final OlapPreparedInstr[] args;

  public OlapFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] args) {
    super(functionCallInstr);
    this.functionCallInstr = functionCallInstr;
    this.functionCallArgInstrs = functionCallArgInstrs;
    this.function = function;
    this.args = args;
  }

  @Override
  public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
    // Depends only on the function, never on what its arguments are.
    return function.isScalar();
  }

  @Nullable
  @Override
  public Long getSetFastEstimatedSize() {
    // May return null, which callers must treat as no estimate being available.
    return function.getSetFastEstimatedSize(args);
  }

  @NotNull
  protected GFNode[] createArgsGFTree(GFNodeBuildContext context) {
    OlapFunctionArgs argsInfo = function.getArgsInfo();
    GFNode[] nArgs = new GFNode[args.length];
    for(int ii=0; ii<nArgs.length; ii++) {
      // The type is looked up by position in the function's argument info, so argument ii uses
      // declared type ii.
      OlapFunctionArgumentType argType = argsInfo.getType(ii);
      OlapPreparedInstr arg = args[ii];
      nArgs[ii] = createArgGFTree(context, ii, argType, arg);
    }
    return nArgs;
  }

  /**
   * Protected so subclasses can change how single arguments are built. An argument is built for
   * value evaluation only when its type is non-null and valuable; a null type builds it with
   * false.
   */
  protected GFNode createArgGFTree(GFNodeBuildContext context, int argNb, OlapFunctionArgumentType argType, OlapPreparedInstr arg) {
    return arg.buildGFTree(context, (argType != null) && argType.isValuable());
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    GFNode[] nArgs = createArgsGFTree(context);
    return new GFFunctionCallNode<>(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, nArgs);
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    for(OlapPreparedInstr pInstr : args) {
      pInstr.validate(context, validated);
    }
  }
}
