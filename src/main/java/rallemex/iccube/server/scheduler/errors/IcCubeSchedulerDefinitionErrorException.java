package rallemex.iccube.server.scheduler.errors;

import rallemex.common.exception.CdException;

import java.util.List;

/**
 * A change of the scheduler refused: its errors, the first one being {@link #getError()}.
 */
public class IcCubeSchedulerDefinitionErrorException extends CdException {

	private final List<IcCubeSchedulerDefinitionError> errors;

	public IcCubeSchedulerDefinitionErrorException(IcCubeSchedulerDefinitionError error) {
		this(List.of(error));
	}

	public IcCubeSchedulerDefinitionErrorException(List<IcCubeSchedulerDefinitionError> errors) {
		super(errors.toString());
		this.errors = errors;
	}

	public IcCubeSchedulerDefinitionError getError() {
		return errors.get(0);
	}
}
