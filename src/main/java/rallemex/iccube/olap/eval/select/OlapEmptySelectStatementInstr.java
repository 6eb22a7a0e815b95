/*
 * Statement instruction for an MDX request that has no select body. It reports a read lock on the
 * schema. It builds an OlapEmptyStatementExecutionContext from the request context, the engine
 * properties overridden by the request properties, the listener and the schema. Its execution
 * returns the empty statement result from OlapResMdxTidyUtils. It has no child instructions, so a
 * visit touches only this node, and validation does nothing.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyUtils;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapEmptyStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * OLAP [ empty statement ] instruction
 */
public class OlapEmptySelectStatementInstr extends OlapMdxStatementInstr<OlapMdxStatementExecutionContext> {
    /**
     * Create an empty statement instruction
     *
     * @param range : location range
     */
    public OlapEmptySelectStatementInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
        // Execution only builds a result from the context and changes nothing in the schema, so
        // READ is the lock mode reported.
        return IcCubeSchemaAccessLockMode.READ;
    }

    @Override
    public String typeForError() {
        return "EMPTY SELECT STATEMENT";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // The visitor's return value is ignored because there is no child to descend into.
        v.visit(this);
    }

    @Override
    protected boolean isEmptyStatement() {
        // Answers true so that code checking isEmptyStatement can tell this statement apart from
        // ones with a body.
        return true;
    }

    @Override
    protected OlapMdxStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext,
                                                                       @Nullable List<OlapProperty> properties,
                                                                       @Nullable OlapInstrExecListener instrExecutionListener,
                                                                       OlapSchema schema,
                                                                       boolean forValidation) {
        // The request properties, which may be null, are layered over the engine-wide properties
        // through override. The third constructor argument is always passed as null for this
        // context.
        return new OlapEmptyStatementExecutionContext(requestContext,
                                                      requestContext.getOlapEngineProperties()
                                                                    .override(properties),
                                                      null,
                                                      instrExecutionListener,
                                                      schema);
    }

    @Override
    protected OlapEntity doExecute(OlapMdxStatementExecutionContext context) {
        // - an empty statement returns the empty statement result
        return OlapResMdxTidyUtils.emptyStatementResult(context);
    }

    @Override
    public String toStringForDebugger() {
        return "Empty SELECT statement";
    }

    /**
     * Empty on purpose: there is no axis, slicer or expression to check.
     */
    @Override
    public void validate(OlapMdxStatementExecutionContext context) {

    }
}
