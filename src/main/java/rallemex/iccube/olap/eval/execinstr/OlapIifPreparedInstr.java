/*
 * Prepares an IIF: the condition, then-branch and otherwise-branch are built into a GFIifNode, the
 * condition always for value evaluation. Both branches take the caller's flag and must both be
 * scalar for the IIF to be scalar. Validation goes condition, then, otherwise.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFIifNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.scase.OlapIifInstr;

public class OlapIifPreparedInstr extends OlapConditionalPreparedInstr<OlapIifInstr> {
  private final OlapPreparedInstr condition;
  private final OlapPreparedInstr then;
  private final OlapPreparedInstr otherwise;

  public OlapIifPreparedInstr(OlapIifInstr instr, OlapPreparedInstr condition, OlapPreparedInstr then, OlapPreparedInstr otherwise) {
    super(instr);
    this.condition = condition;
    this.then      = then;
    this.otherwise = otherwise;
  }

  @Override
  public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
    // The condition plays no part in scalarity; both branches must be scalar for the IIF to be
    // scalar.
    boolean isThenToValue      = then     .isScalar(ctxt);
    boolean isOtherwiseToValue = otherwise.isScalar(ctxt);
    return isThenToValue && isOtherwiseToValue;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // The condition is always evaluated as a value, while the branches follow the flag given by
    // the caller.
    GFNode conditionGF = condition.buildGFTree(context, true);
    GFNode thenGF      = then     .buildGFTree(context, markedForValueEvaluation);
    GFNode otherwiseGF = otherwise.buildGFTree(context, markedForValueEvaluation);
    return new GFIifNode(markedForValueEvaluation, instr, conditionGF, thenGF, otherwiseGF);
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    condition.validate(context, validated);
    then.validate(context, validated);
    otherwise.validate(context, validated);
  }
}
