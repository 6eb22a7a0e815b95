/*
 * Runs an MDX DRILLTHROUGH statement by wrapping a top-level SELECT. Setup rejects users denied
 * drillthrough on the schema, builds a select execution context with request properties, and caps
 * the row limit at the context's tidy max row count. Execution checks the row limit, sets up each
 * return clause, runs the select, then wraps the collection gathered in the context into a
 * drillthrough data set. A statement-level error from the select is returned as is, while a cell
 * error is thrown. Annotations, visiting and validation delegate to the wrapped select.
 */
package rallemex.iccube.olap.goodies.drillthrough;

import rallemex.common.exception.ICdException;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResSelectStatementDataSetT;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.OlapMdxStatementInstr;
import rallemex.iccube.olap.eval.select.OlapTopLevelSelectInstr;
import rallemex.iccube.olap.eval.select.context.OlapCubeExpressionEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapDrillthroughStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughInstr extends OlapMdxStatementInstr<OlapDrillthroughStatementExecutionContext> {
	/**
	 * Kept as parsed; a negative value is rejected only at execution by assertMaxRowsValue, not
	 * here.
	 */
	private final int maxRows;
	private final List<OlapDrillthroughReturn> returns;
	private final OlapTopLevelSelectInstr select;

	public OlapDrillthroughInstr(OlapInstrLocationRange range, int maxRows, OlapTopLevelSelectInstr select, List<OlapDrillthroughReturn> returns) {
		super(range);
		this.maxRows = maxRows;
		this.select = select;
		this.returns = returns;
		
		// Links the select back to this instruction so it knows it runs inside a drillthrough.
		select.setParent(this);
	}

	@Nullable
	@Override
	public MdxAnnotation[] getAnnotations() {
		return select.getAnnotations();
	}

	@Override
	public boolean isResultCacheEnabled() {
		return true;
	}

	@Override
	public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
		return IcCubeSchemaAccessLockMode.READ;
	}

	@Override
	public String typeForError() {
		return "DRILLTHROUGH";
	}

	@Override
	public void accept(OlapInstrVisitor v) {
		// The wrapped select is visited only when the visitor returns true for this node.
		if (v.visit(this)) {
			select.accept(v);
		}
	}

	@Override
	protected OlapDrillthroughStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties,
			@Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema, boolean forValidation) {
		// Permission is checked before any context or cube lookup happens.
		if (requestContext.isDrillthroughDenied(schema)) {
			throw new OlapEvaluationException(getLocationRange(), OlapErrorCode.DRILLTHROUGH_NOT_AUTHORIZED, schema.getName());
		}

		// Statement properties override the engine defaults for this request only.
		OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
		OlapCube cube = select.getExistingCube(requestContext, schema);
		OlapSelectStatementExecutionContext selectExecutionContext = new OlapSelectStatementExecutionContext(false, requestContext, props, select.getAnnotations(),
				null, false, false, schema, cube, forValidation);

		int tidyMaxRowCount = selectExecutionContext.getTidyMaxRowCount();
		// The smaller limit wins: with a tidy limit of 10000, MAXROWS 500 gives 500 and MAXROWS
		// 20000 gives 10000.
		int maxRows = Math.min(tidyMaxRowCount, this.maxRows);
		return new OlapDrillthroughStatementExecutionContext(selectExecutionContext, maxRows, returns);
	}

	@Override
	protected OlapEntity doExecute(OlapDrillthroughStatementExecutionContext context) {
		// Checks the field as written, not the capped value stored in the context.
		assertMaxRowsValue(context);

		OlapEvaluationContext evaluationContext = new OlapCubeExpressionEvaluationContext(context);
		// Return clauses are set up before the select runs, using an evaluation context over the
		// same statement context.
		for (OlapDrillthroughReturn drillthroughReturn : returns) {
			drillthroughReturn.setup(evaluationContext);
		}

		// The cast assumes the select always yields a statement data set.
		OlapResStatementDataSet res = (OlapResStatementDataSet) select.execute(context);
		ICdException resError = res.getException();
		// A failed select is handed back unchanged instead of a drillthrough result.
		if (resError != null) {
			return res;
		}

		OlapException cellError = res.getCellError();
		if (cellError != null) {
			throw cellError;
		}

		OlapDrillthroughCollection collection = context.getCollection();
		// The collection is expected to have been filled in the context while the select executed.
		if (collection == null) {
			throw new RuntimeException("internal error : missing DRILLTHROUGH collection");
		}

		Integer tidyMaxRowCount = null;
		Boolean tidyMaxRowCountReached = null;
		// Tidy row-count details exist only on this data set type; otherwise both stay null.
		if (res instanceof OlapResSelectStatementDataSetT dataSet) {
			tidyMaxRowCount = dataSet.getTidyMaxRowCount();
			tidyMaxRowCountReached = dataSet.isTidyMaxRowCountReached();
		}
		return new OlapResDrillthroughStatementDataSet(context, res.getCubeNameForMdxAudit(), getLocationRange().mdx(), collection, tidyMaxRowCount, tidyMaxRowCountReached);
	}

	private void assertMaxRowsValue(OlapDrillthroughStatementExecutionContext context) {
		if (maxRows < 0) {
			throw new OlapEvaluationException(getLocationRange(), OlapErrorCode.DRILLTHROUGH_INVALID_MAXROWS, maxRows);
		}
	}

	@Override
	public String toStringForDebugger() {
		return "DRILLTHROUGH ..."; 
	}

	@Override
	public void validate(OlapDrillthroughStatementExecutionContext context) {
		// Only the select is validated; returns and maxRows are not checked here.
		select.validate(context);
	}
}
