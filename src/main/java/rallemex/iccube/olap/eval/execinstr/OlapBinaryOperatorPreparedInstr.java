/*
 * Prepares a binary operator call for the evaluation tree. isScalar derives scalarity from the
 * operator's own flags and, where needed, from both operands. While building the tree, it decides
 * per operand whether to evaluate it as a value, builds left before right, and picks a dedicated
 * node for OR and AND. Validation visits left then right.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFBinaryOperatorAndNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFBinaryOperatorNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFBinaryOperatorOrNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.operator.binary.OlapBaseBinaryOperator;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryOperator;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryOperatorCallInstr;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

public class OlapBinaryOperatorPreparedInstr extends OlapPreparedInstr<OlapInstr> {
  private final OlapBinaryOperator operator;
  private final OlapPreparedInstr left;
  private final OlapPreparedInstr right;

  public OlapBinaryOperatorPreparedInstr(OlapBinaryOperatorCallInstr instr, OlapBinaryOperator operator, OlapPreparedInstr left, OlapPreparedInstr right) {
    super(instr);
    this.operator = operator;
    this.left     = left;
    this.right    = right;
  }

  @Override
  public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
    // Always-scalar operators are scalar whatever their operands are; possibly-scalar ones are
    // scalar only when both sides are; any other operator is never scalar.
    if(operator.isAlwaysScalar()) {
      return true;
    }
    if(operator.isPossiblyScalar()) {
      boolean isLeftToValue  = left .isScalar(ctxt);
      boolean isRightToValue = right.isScalar(ctxt);
      return isLeftToValue && isRightToValue;
    }
    return false;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    boolean markedForValueEvaluationL = false;
    boolean markedForValueEvaluationR = false;
    // Operands are marked for value evaluation only for OlapBaseBinaryOperator instances whose two
    // sides are both scalar. A null literal side is never marked, so for 1 + NULL only the left
    // side is built for value evaluation; if either side is non-scalar, neither is marked.
    if(operator instanceof OlapBaseBinaryOperator) {
      // A fresh type context is created for each build rather than one taken from the caller.
      OlapPreparedInstrTypeContext ctxt = new OlapPreparedInstrTypeContext();
      boolean isLeftToValue  = left .isScalar(ctxt);
      boolean isRightToValue = right.isScalar(ctxt);
      if(isLeftToValue && isRightToValue) {
        if(!left.isNullLiteral()) {
          markedForValueEvaluationL = true;
        }
        if(!right.isNullLiteral()) {
          markedForValueEvaluationR = true;
        }
      }
    }
    GFNode leftT  = left .buildGFTree(context, markedForValueEvaluationL);
    GFNode rightT = right.buildGFTree(context, markedForValueEvaluationR);
    OlapOperatorName op = operator.getName();
    // OR and AND get their own node classes, and every other operator name falls through to the
    // generic GFBinaryOperatorNode.
    if(op == OlapOperatorName.OR) {
      return new GFBinaryOperatorOrNode(markedForValueEvaluation, instr, operator, leftT, rightT);
    }
    if(op == OlapOperatorName.AND) {
      return new GFBinaryOperatorAndNode(markedForValueEvaluation, instr, operator, leftT, rightT);
    }
    return new GFBinaryOperatorNode(markedForValueEvaluation, instr, operator, leftT, rightT);
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    left.validate(context, validated);
    right.validate(context, validated);
  }
}
