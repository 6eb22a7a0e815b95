package rallemex.iccube.olap.eval.select;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

/**
 * Base class for MDX statement
 */
public abstract class OlapMdxStatementInstr<CTXT extends OlapInstrExecutionContext> extends OlapStatementInstr<CTXT> {
    public OlapMdxStatementInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public boolean requiresFacts() {
        // Every MDX statement reports that it needs facts unless a subclass overrides this.
        return true;
    }

    /**
     * Default implementation of "doExecute(CTXT context)" that returns {@code null}.
     *
     * @param context : execution context
     * @return {@code null}
     */
    @Override
    protected OlapEntity doExecute(CTXT context) {
        return null;
    }

    /**
     * Each statement must supply its own check. An empty body is acceptable when there is nothing
     * to verify.
     */
    public abstract void validate(CTXT context);
}
