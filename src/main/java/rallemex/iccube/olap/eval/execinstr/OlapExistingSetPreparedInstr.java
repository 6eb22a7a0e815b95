/*
 * Wraps a prepared set expression into an existing-set node, building the content without value
 * evaluation and passing the caller's flag only to the wrapping node. Validation delegates to the
 * content.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFExistingSetNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.set.OlapExistingSetInstr;

import org.jetbrains.annotations.Nullable;

public class OlapExistingSetPreparedInstr extends OlapPreparedInstr<OlapExistingSetInstr> {
  private final OlapPreparedInstr content;

  /**
   * The instruction may be null; it is handed as is to the base class and later to
   * GFExistingSetNode.
   */
  public OlapExistingSetPreparedInstr(@Nullable OlapExistingSetInstr instr, OlapPreparedInstr content) {
    super(instr);
    this.content = content;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    GFNode tree = content.buildGFTree(context, false);
    return new GFExistingSetNode(markedForValueEvaluation, instr, tree);
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    content.validate(context, validated);
  }
}
