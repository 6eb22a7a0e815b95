package rallemex.iccube.server.scheduler.errors;

/**
 * The errors of the scheduler's job definitions; each one's message is the OlapBabylon key
 * "scheduler.error.CODE" with the error's detail as {0}.
 */
public enum IcCubeSchedulerDefinitionErrorCode {
	MISSING_VALUE,
	INVALID_VALUE,
	INVALID_RECIPIENTS,
	JOB_UNKNOWN,
	USER_MISSING,
	REVISION_CHANGED,
	SAVE_ERROR,
	DELETE_ERROR
}
