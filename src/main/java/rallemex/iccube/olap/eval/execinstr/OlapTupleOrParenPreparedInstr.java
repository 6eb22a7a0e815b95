/*
 * Prepared tuple or parenthesised expression holding an ordered array of element instructions.
 * Each element node is built with the value-evaluation flag false, and the caller's flag goes to
 * the GFTupleOrParenNode that holds them. Validation checks every element in array order.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTupleOrParenNode;
import rallemex.iccube.olap.eval.tuple.OlapTupleOrParenInstr;

import org.jetbrains.annotations.Nullable;

public class OlapTupleOrParenPreparedInstr extends OlapPreparedInstr<OlapTupleOrParenInstr> {
  private final OlapPreparedInstr[] content;

  public OlapTupleOrParenPreparedInstr(OlapTupleOrParenInstr instr, OlapPreparedInstr[] content) {
    super(instr);
    this.content = content;
  }

  @Override
  @Nullable
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // The node array keeps the order and length of content; empty content gives an empty array.
    GFNode[] nodes = new GFNode[content.length];
    for (int ii = 0; ii < content.length; ii++) {
      nodes[ii] = content[ii].buildGFTree(context, false);
    }
    return new GFTupleOrParenNode(markedForValueEvaluation, instr, nodes);
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    for (OlapPreparedInstr pInstr : content) {
      pInstr.validate(context, validated);
    }
  }
}
