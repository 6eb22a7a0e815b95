/*
 * Holds an exception captured for an instruction and defers it. Tree building wraps the exception
 * in a GFOnErrorNode instead of throwing, while validation rethrows the stored exception at once.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFOnErrorNode;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapOnErrorPreparedInstr<T extends OlapInstr> extends OlapPreparedInstr<T> {
  private final RuntimeException error;

  public OlapOnErrorPreparedInstr(T instr, RuntimeException error) {
    super(instr);
    this.error = error;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    return new GFOnErrorNode(markedForValueEvaluation, instr, error);
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    // The same exception instance is thrown on every validation call.
    throw error;
  }
}
