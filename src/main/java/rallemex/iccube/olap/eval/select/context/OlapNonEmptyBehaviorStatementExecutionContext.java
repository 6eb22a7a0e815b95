/*
 * Statement context for setting up non-empty behavior, built as a cube-bound context with no
 * annotations, no instruction listener and evaluation turned off. The calculated member manager is
 * derived from the given cube, and getUsage labels the context by its purpose instead of by the
 * cube name.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.schema.OlapSchema;

@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapNonEmptyBehaviorStatementExecutionContext extends OlapMdxStatementWithCubeSelectExecutionContext {
	public OlapNonEmptyBehaviorStatementExecutionContext(boolean aiValidation, OlapEngineRequestContext requestContext, OlapProperties requestProperties,
			OlapSchema schema, OlapCube cube) {
		super(aiValidation, requestContext, requestProperties, null, null, schema, cube, false);
	}

	@Override
	public String getUsage() {
		return "non empty behavior setup";
	}
}
