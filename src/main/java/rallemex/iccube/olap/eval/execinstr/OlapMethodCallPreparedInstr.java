/*
 * Thin wrapper for a method-call argument. Tree building and validation are delegated to the
 * wrapped prepared instruction, with the flags passed through unchanged.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.method.OlapMethodCallArgInstr;

import org.jetbrains.annotations.Nullable;

public class OlapMethodCallPreparedInstr extends OlapPreparedInstr<OlapMethodCallArgInstr> {
  private final OlapPreparedInstr pcInstr;

  /**
   * The argument instruction may be null; the two overrides here use only pcInstr.
   */
  public OlapMethodCallPreparedInstr(@Nullable OlapMethodCallArgInstr instr, OlapPreparedInstr pcInstr) {
    super(instr);
    this.pcInstr = pcInstr;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // The tree of the wrapped instruction is returned as it is, so no node for the method-call
    // argument itself appears in the tree.
    return pcInstr.buildGFTree(context, markedForValueEvaluation);
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    pcInstr.validate(context, validated);
  }
}
