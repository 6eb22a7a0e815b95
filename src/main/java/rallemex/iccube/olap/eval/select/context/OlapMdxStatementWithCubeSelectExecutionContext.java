/*
 * Statement execution context bound to a cube, which resetCubeForSubSelect can later replace with
 * a sub-select cube. The constructor chooses the calculated member manager: the one passed in,
 * else one layered on the cube's manager, else one over an empty cube-level manager built on the
 * schema's. The naming context and member property evaluation context are computed once from the
 * dimension permissions and the cube name at construction, so they do not follow a later cube
 * reset. The class annotation leaves synchronization to the caller.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapSubSelectCube;
import rallemex.iccube.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.cmember.OlapSelectCalculatedMemberManager;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

//=====================================================================================================================

/**
 * Dedicated context for statement with a cube. The cube may be reset when a sub-select is evaluated. Operations here are not thread
 * safe by themselves: sync is the client's responsibility.
 */
@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapMdxStatementWithCubeSelectExecutionContext extends OlapMdxStatementExecutionContext {
	private final boolean withEval;
	private final OlapMemberPropertyEvalContext memberPropertyEvalContext;
	private final OlapNameContext cubeNameContext;
	private final OlapSelectCalculatedMemberManager calcMemberManager;
	/**
	 * The only non-final field; it changes when a sub-select resets the cube.
	 */
	private OlapCube cube;

	public OlapMdxStatementWithCubeSelectExecutionContext(boolean aiValidation, OlapEngineRequestContext requestContext, OlapProperties requestProperties,
			@Nullable MdxAnnotation[] annotations, @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema, OlapCube cube,
			boolean withEval) {
		this(aiValidation, requestContext, requestProperties, annotations, instrExecListener, null, schema, cube, withEval, null);
	}

	protected OlapMdxStatementWithCubeSelectExecutionContext(boolean aiValidation, OlapEngineRequestContext requestContext,
			OlapProperties requestProperties, @Nullable MdxAnnotation[] annotations, @Nullable OlapInstrExecListener instrExecListener,
			@Nullable OlapSelectCalculatedMemberManager calcMemberManager, OlapSchema schema, OlapCube cube, boolean withEval,
			@Nullable List<OlapTupleSet<? extends OlapTuple>> filterByInfo) {
		super(aiValidation, requestContext, requestProperties, annotations, instrExecListener, schema, filterByInfo);
		// Precedence: an explicit manager wins even when a cube is also given; the schema-based
		// fallback applies only when both are null.
		if (calcMemberManager != null) {
			this.calcMemberManager = calcMemberManager;
		} else if (cube != null) {
			this.calcMemberManager = new OlapSelectCalculatedMemberManager(cube.getCalcMemberManager());
		} else {
			OlapCubeCalculatedMemberManager cubeCalcMemberManager = new OlapCubeCalculatedMemberManager("empty-calc-measures", schema.getCalcMemberManager());
			this.calcMemberManager = new OlapSelectCalculatedMemberManager(cubeCalcMemberManager);
		}
		this.withEval = withEval;
		this.cube = cube;
		// Called after super so that the inherited permissions are available; both derived
		// contexts below depend on them.
		IOlapDimensionsPermission dimensionsPermissions = getDimensionsPermissions();
		cubeNameContext = dimensionsPermissions.getNamingContext(requestContext.getNameContext());
		// The cube name is resolved in the permission-aware naming context, and is null when no
		// cube is given.
		memberPropertyEvalContext = createMemberPropertyEvalContext(cubeNameContext, dimensionsPermissions, cube != null ? cube.getName(cubeNameContext) : null);
	}

	@Override
	public String getUsage() {
		// Uses the current cube, so after a sub-select reset the text names the sub-select cube.
		return "expression [cube:" + getCube().getName(getNameContext()) + "]";
	}

	// Calculated member manager currently defined for the select statement
	@Override
	public OlapSelectCalculatedMemberManager getCalcMemberManager() {
		return calcMemberManager;
	}

	@Override
	public IOlapCalculatedMembers getCalcMemberManagerForLookup() {
		// Lookup goes through the session, which combines the schema with this statement's manager
		// instead of returning the manager directly.
		OlapEngineSessionContext sessionContext = getSessionContext();
		return sessionContext.getCalcMemberManagerForLookup(getSchema(), calcMemberManager);
	}

	public void onMultiCellsEvaluationStarted() {
	}

	/**
	 * Only the cube changes; the calculated member manager, naming context and member property
	 * context keep the values set up from the original cube.
	 */
	public void resetCubeForSubSelect(OlapSubSelectCube cube) {
		this.cube = cube;
	}

	@Override
	public boolean isWithEval() {
		return withEval;
	}

	@Override
	public OlapCube getCube() {
		return cube;
	}

	@Nullable
	@Override
	public OlapCube getNullableCube() {
		// Returns the same field as getCube, so it is null only when the context was built without
		// a cube.
		return getCube();
	}

	@Override
	public OlapMemberPropertyEvalContext getMemberPropertyEvalContext() {
		return memberPropertyEvalContext;
	}

	@Override
	public OlapNameContext getNameContext() {
		return cubeNameContext;
	}
}
