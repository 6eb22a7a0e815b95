/*
 * Turns an axis's prepared content into an axis node of the evaluation tree. The content is always
 * built without value evaluation, and the caller's flag goes only on the axis node itself;
 * validation simply delegates to the content.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFAxisNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;

public class OlapAxisPreparedInstr extends OlapPreparedInstr<OlapAxisInstr> {
  private final OlapAxisInstr axisInstr;
  private final OlapPreparedInstr content;

  public OlapAxisPreparedInstr(OlapAxisInstr instr, OlapPreparedInstr content) {
    super(instr);
    this.axisInstr = instr;
    this.content = content;
  }

  @Override
  protected boolean isDebugged() {
    return false;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // The false flag is passed whatever the caller asked for, since the flag only applies to the
    // wrapping GFAxisNode.
    GFNode contentGF = content.buildGFTree(context, false);
    return new GFAxisNode(markedForValueEvaluation, axisInstr, contentGF);
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    content.validate(context, validated);
  }
}
