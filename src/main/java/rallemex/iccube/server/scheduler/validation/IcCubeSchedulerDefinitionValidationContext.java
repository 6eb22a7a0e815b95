/*
 * Collects validation errors in the order validators add them. getErrors returns the live list,
 * not a copy, so errors added later appear in a list already returned.
 */
package rallemex.iccube.server.scheduler.validation;

import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionError;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors found while validating job definitions.
 */
public class IcCubeSchedulerDefinitionValidationContext {

	private final List<IcCubeSchedulerDefinitionError> errors = new ArrayList<>();

	public void addError(IcCubeSchedulerDefinitionError error) {
		errors.add(error);
	}

	public List<IcCubeSchedulerDefinitionError> getErrors() {
		return errors;
	}
}
