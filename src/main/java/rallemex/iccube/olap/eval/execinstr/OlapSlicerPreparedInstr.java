/*
 * Prepared slicer wrapping its content instruction. The content node is built with the
 * value-evaluation flag false and wrapped in a GFSlicerNode that carries the caller's flag;
 * validation delegates to the content.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFSlicerNode;
import rallemex.iccube.olap.eval.select.OlapSlicerInstr;

public class OlapSlicerPreparedInstr extends OlapPreparedInstr<OlapSlicerInstr> {
    private final OlapPreparedInstr content;

    public OlapSlicerPreparedInstr(OlapSlicerInstr instr, OlapPreparedInstr content) {
        super(instr);
        this.content = content;
    }

    @Override
    protected boolean isDebugged() {
        // do not debug slicers
        return false;
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        GFNode contentGF = content.buildGFTree(context, false);
        return new GFSlicerNode(markedForValueEvaluation, contentGF);
    }

    @Override
    protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
        content.validate(context, validated);
    }
}
