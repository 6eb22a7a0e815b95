/*
 * Wraps the prepared body of a lambda expression. Tree building and validation both delegate to
 * that body, and the caller's value-evaluation flag passes through unchanged.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.OlapLambdaInstr;

public class OlapLambdaPreparedInstr extends OlapPreparedInstr<OlapInstr> {
  private final OlapPreparedInstr expr;

  public OlapLambdaPreparedInstr(OlapLambdaInstr lambda, OlapPreparedInstr expr) {
    super(lambda);
    this.expr = expr;
  }

  /**
   * Lets callers look at the body, for example the iterator-apply instruction, which checks
   * whether it is a tuple or literal.
   */
  public OlapPreparedInstr getExpr() {
    return expr;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    return expr.buildGFTree(context, markedForValueEvaluation);
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    expr.validate(context, validated);
  }
}
