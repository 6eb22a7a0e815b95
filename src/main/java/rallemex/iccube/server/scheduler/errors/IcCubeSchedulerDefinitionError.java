package rallemex.iccube.server.scheduler.errors;

import rallemex.iccube.babylon.OlapBabylonService;

/**
 * An error of a job definition or of a change of the scheduler: its code and what it is about
 * (e.g. the property, the uuid).
 */
public class IcCubeSchedulerDefinitionError {

	private final IcCubeSchedulerDefinitionErrorCode code;

	private final String detail;

	public IcCubeSchedulerDefinitionError(IcCubeSchedulerDefinitionErrorCode code, String detail) {
		this.code = code;
		this.detail = detail;
	}

	public IcCubeSchedulerDefinitionErrorCode getCode() {
		return code;
	}

	/**
	 * The message in the babylon's locale.
	 */
	public String asMessage(OlapBabylonService babylon) {
		return babylon.translate("scheduler.error." + code.name(), detail);
	}

	@Override
	public String toString() {
		return code + ": " + detail;
	}
}
