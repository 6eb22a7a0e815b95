/*
 * Caches evaluated static set declarations per schema permission and lower-cased set name, in two
 * parallel caches: one for ordinary statements and one used when the statement runs in AI
 * validation. evaluateStaticSetDeclaration evaluates a declaration and stores the result, while
 * getEvaluatedStaticSetDeclaration and getSetInfo only read it back. Partition loads and unloads,
 * incremental loads, applied script statements and removal of all permissions clear both caches. A
 * permission switch drops only the previous permission's entries, and deleting a declaration drops
 * that name under every permission. Subclasses supply kind(), which tags every log line.
 */
package rallemex.iccube.olap.eval.set;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluation;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public abstract class OlapSetManager {
	private final OlapSchema schema;

	// permissions -> name -> (data+eval)
	private final Map<IOlapSchemaPermission, Map<String, OlapSetEvaluation>> staticSets;
	/**
	 * Same shape as staticSets, but read and filled only when the statement context reports AI
	 * validation, so validation results and normal results never share an entry.
	 */
	private final Map<IOlapSchemaPermission, Map<String, OlapSetEvaluation>> staticSetsV;

	public OlapSetManager(OlapSchema schema) {
		this.staticSets = new ConcurrentHashMap<>();
		this.staticSetsV = new ConcurrentHashMap<>();
		this.schema = schema;
	}

	/**
	 * Label inserted into each log line as "[set-<kind>]" to tell subclass managers apart in the
	 * logs.
	 */
	protected abstract String kind();

	protected void info(Logger logger, String info) {
		logger.info("[set-" + kind() + "] [schema : " + schema.getName() + "] " + info);
	}

	protected void info(String info) {
		info(OlapLoggers.BUILDER, info);
	}

	public void onSchemaPartitionsUnloaded(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
		info("onSchemaPartitionsUnloaded()");
		reset();
	}

	public void onSchemaPartitionsLoaded(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
		info("onSchemaPartitionsLoaded()");
		reset();
	}

	public void onSchemaPartitionsLoadError() {
		info("onSchemaPartitionsLoadError()");
		reset();
	}

	public void onSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchemaIncrLoadInfo incrLoadInfo) {
		info(context.getLoggers().builder(), "onSchemaIncrLoaded()");
		reset();
	}

	public void onSchemaIncrLoadedOnError() {
		info("onSchemaIncrLoadedOnError()");
		reset();
	}

	public void onScriptStatementApplied(OlapScriptInformation information) {
		info("onScriptStatementApplied()");
		reset();
	}

	/**
	 * Walks every permission's map in both caches; a name that was never evaluated is simply a
	 * no-op removal.
	 */
	protected void deleteSetDeclaration(OlapSetDeclaration setDeclaration) {
		info("deleteSetDeclaration( " + setDeclaration.getSetName() + " )");
		// cache keys are lower-cased set names
		String setNameLC = setDeclaration.getSetName().toLowerCase();
		for (Map<String, OlapSetEvaluation> sets : staticSets.values()) {
			sets.remove(setNameLC);
		}
		for (Map<String, OlapSetEvaluation> sets : staticSetsV.values()) {
			sets.remove(setNameLC);
		}
	}

	public void onSecurityAllPermissionsRemoved() {
		info("onSecurityAllPermissionsRemoved()");
		reset();
	}

	/**
	 * Only the previous permission's maps are dropped; maps cached for other permissions stay
	 * valid.
	 */
	public void onSecurityPermissionsSwitched(OlapEngineRequestContext context, @Nullable IOlapSchemaPermission prevPerms) {
		info(context.getLoggers().builder(), "onSecurityPermissionsSwitched(" + (prevPerms != null ? "<...>" : "<null>") + ")");
		if (prevPerms == null) {
			// no permissions yet -> no cache entries
			return;
		}
		staticSets.remove(prevPerms);
		staticSetsV.remove(prevPerms);
	}

	/**
	 * Never evaluates: returns null when the permission has no map yet or the name is not cached,
	 * including when an earlier evaluation threw, since failures are not stored.
	 */
	@Nullable
	public OlapSetEvaluation getEvaluatedStaticSetDeclaration(OlapEvaluationContext context, OlapSetDeclaration setDeclaration) {
		// Identity check ensures the context belongs to the schema whose sets this manager caches.
		if (schema != context.getSchema()) {
			throw new CdProgrammingException("internal error: schema mismatch!");
		}

		Map<String, OlapSetEvaluation> lazySets;
		boolean aiValidation = context.getStatementExecutionContext().isAIValidation();
		if (!aiValidation) {
			lazySets = staticSets.get(context.getSchemaPermissions());
		} else {
			lazySets = staticSetsV.get(context.getSchemaPermissions());
		}
		if (lazySets != null) {
			String setNameLC = setDeclaration.getSetName().toLowerCase();
			return lazySets.get(setNameLC);
		}
		return null;
	}

	/**
	 * Always evaluates and overwrites any cached entry for the name; the per-permission map is
	 * created even if evaluation then fails.
	 */
	public OlapSetEvaluation evaluateStaticSetDeclaration(OlapEvaluationContext context, OlapSetDeclaration setDeclaration) {
		if (schema != context.getSchema()) {
			throw new CdProgrammingException("internal error: schema mismatch!");
		}

		Map<String, OlapSetEvaluation> lazySets;
		boolean aiValidation = context.getStatementExecutionContext().isAIValidation();
		if (!aiValidation) {
			lazySets = staticSets.computeIfAbsent(context.getSchemaPermissions(), k -> new ConcurrentHashMap<>());
		} else {
			lazySets = staticSetsV.computeIfAbsent(context.getSchemaPermissions(), k -> new ConcurrentHashMap<>());
		}

		// Lower-casing makes "Top10" and "TOP10" share one cache entry.
		String setNameLC = setDeclaration.getSetName().toLowerCase();
		try {
			OlapTupleSet<? extends OlapTuple> set = setDeclaration.evaluate(context);
			OlapSetEvaluation eval = new OlapSetEvaluation(setDeclaration, set, null);
			lazySets.put(setNameLC, eval);
			return eval;
		} catch (RuntimeException ex) {
			OlapLoggers.MDX_EVALUATION.error("set [" + setDeclaration.getQualifiedSetName() + "] evaluation error", ex);
			return new OlapSetEvaluation(setDeclaration, null, ex);
		}
	}

	/**
	 * Consults only the non-validation cache, so sets evaluated during AI validation are never
	 * reported here.
	 */
	@Nullable
	public OlapSetInfo getSetInfo(IOlapSchemaPermission perms, OlapSetDeclaration set) {
		Map<String, OlapSetEvaluation> sets = staticSets.get(perms);
		if (sets == null) {
			return null;
		}
		String setName = set.getSetName().toLowerCase();
		OlapSetEvaluation lazy = sets.get(setName);
		if (lazy == null) {
			return null;
		}
		return lazy.getInfo();
	}

	/**
	 * Empties both caches for every permission; sets are rebuilt only on the next
	 * evaluateStaticSetDeclaration call.
	 */
	private void reset() {
		staticSets.clear();
		staticSetsV.clear();
	}
}
