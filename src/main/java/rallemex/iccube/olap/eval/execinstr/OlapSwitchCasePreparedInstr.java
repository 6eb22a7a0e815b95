/*
 * Prepared switch-style CASE, which has an input expression in addition to the WHEN/THEN branches
 * and optional ELSE handled by the base case class. buildGFTree builds the input node first, then
 * the branch and ELSE nodes, and combines them into a GFSwitchCaseNode. Validation runs the base
 * checks on the branches and then validates the input.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFCaseNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFSwitchCaseNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFWrappingNode;
import rallemex.iccube.olap.eval.scase.OlapCaseInstr;
import rallemex.iccube.olap.eval.scase.OlapSwitchCaseInstr;

import org.jetbrains.annotations.Nullable;

public class OlapSwitchCasePreparedInstr extends OlapCasePreparedInstr<OlapSwitchCaseInstr> {
  private final OlapPreparedInstr caseInput;

  public OlapSwitchCasePreparedInstr(OlapSwitchCaseInstr instr, OlapPreparedInstr caseInput,
                                     OlapCaseInstr.WhenThenP[] whenThens, @Nullable OlapPreparedInstr caseElse) {
    super(instr, whenThens, caseElse);
    this.caseInput = caseInput;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // The input is always built marked for value evaluation, whatever the caller passes; the
    // branches receive the caller's flag.
    GFNode caseInputN = caseInput.buildGFTree(context, true);
    // The wrapper labelled "INPUT" is added only when a listener is attached, so ordinary
    // evaluation has no extra node.
    if (context.hasInstrExecListener()) {
      caseInputN = new GFWrappingNode(caseInputN, "INPUT");
    }
    GFCaseNode.WhenThen[] whenThensN = buildWhenThensGFTree(context, markedForValueEvaluation);
    GFNode caseElseN = buildCaseElseGFTree(context, markedForValueEvaluation);
    return new GFSwitchCaseNode(markedForValueEvaluation, instr, caseInputN, whenThensN, caseElseN);
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    super.doValidate(context, validated);
    caseInput.validate(context, validated);
  }
}
