/*
 * Base for select instructions that run as sub-selects. Beside the axes and optional slicer handed
 * to OlapSelectInstr, it keeps a flag for non-visual mode. executeSubSelect evaluates the slicer
 * first, then evaluates the axis expressions against that slicer. It packs the resulting axes,
 * sub-cubes and slicer into an OlapResSubSelect that refers back to this instruction.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.olap.entity.result.OlapResSubSelect;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBaseSubSelectInstr extends OlapSelectInstr {

    /**
     * Is this a non visual select statement ("sub-select")
     */
    private final boolean isNonVisual;

    public OlapBaseSubSelectInstr(MdxAnnotation[] annotations,
                                  OlapInstrLocationRange range,
                                  OlapAxisInstr[] axisInstrs,
                                  @Nullable OlapSlicerInstr slicerInstr,
                                  boolean nonVisual) {
        super(annotations, range, axisInstrs, slicerInstr);

        this.isNonVisual = nonVisual;
    }

    public boolean isNonVisual() {
        return isNonVisual;
    }

    /**
     * Execute statement.
     *
     * @param context : execution context
     * @return result object.
     */
    protected OlapResSubSelect executeSubSelect(OlapSelectStatementExecutionContext context) {
        // - evaluate slicers at first
        OlapResSlicer slicer = evaluateSlicer(context, true);

        // - setup and evaluate axes expressions
        OlapSelectAxisExprResult res = evaluateAxisExpressions(context, slicer, true);
        // Axes and sub-cubes come from the same evaluation result, so the two lists describe one
        // evaluation pass.
        List<OlapTupleSet<OlapTuple>> axes = res.axes();
        List<OlapSubCubeEntity> subCubes = res.subCubes();

        // The result carries the same slicer object that was passed to evaluateAxisExpressions, so
        // the axes and the recorded slicer always match.
        return new OlapResSubSelect(this, axes, subCubes, slicer);
    }

    /**
     * Validation is a no-op at this level; subclasses may override it to add checks.
     */
    @Override
    public void validate(OlapSelectStatementExecutionContext context) {

    }
}
