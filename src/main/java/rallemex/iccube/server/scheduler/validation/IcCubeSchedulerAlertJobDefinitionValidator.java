/*
 * Validates an alert definition field by field, adding each problem to the validation context
 * instead of stopping at the first, so one call reports every error. The five mandatory strings
 * are checked, then the trigger (missing, or its own validate), then the recipient lists, which
 * are parsed with jakarta.mail and stored parsed on the alert.
 */
package rallemex.iccube.server.scheduler.validation;

import rallemex.common.property.CdProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerAlertJobDefinition;
import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerDefinition;
import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerJobDefinition;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionError;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionErrorCode;
import rallemex.iccube.validation.OlapValidator;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import org.jetbrains.annotations.Nullable;

/**
 * Checks an alert: its mandatory values and trigger are set, and its recipients are e-mail
 * addresses (a comma-separated list, e.g. "a@b.com, John &lt;j@x.org&gt;"). The recipients parsed
 * are kept on the alert.
 */
public class IcCubeSchedulerAlertJobDefinitionValidator
		implements OlapValidator<IcCubeSchedulerDefinitionValidationContext, IcCubeSchedulerDefinition, IcCubeSchedulerAlertJobDefinition> {

	@Override
	public void validate(IcCubeSchedulerDefinitionValidationContext context, IcCubeSchedulerDefinition owner, IcCubeSchedulerAlertJobDefinition alert) {
		// Each mandatory check is independent, so a blank alert yields up to five MISSING_VALUE
		// errors, one per property name.
		mandatory(context, IcCubeSchedulerAlertJobDefinition.SCHEMA_NAME, alert.getSchemaName());
		mandatory(context, IcCubeSchedulerAlertJobDefinition.ALERT_NAME, alert.getAlertName());
		mandatory(context, IcCubeSchedulerAlertJobDefinition.ALERT_STATEMENT, alert.getAlertStatement());
		mandatory(context, IcCubeSchedulerAlertJobDefinition.SUBJECT, alert.getSubject());
		mandatory(context, IcCubeSchedulerAlertJobDefinition.BODY, alert.getBody());

		// A null trigger is one MISSING_VALUE error; otherwise the trigger adds its own errors to
		// the same context.
		if (alert.getTrigger() == null) {
			context.addError(new IcCubeSchedulerDefinitionError(IcCubeSchedulerDefinitionErrorCode.MISSING_VALUE, IcCubeSchedulerJobDefinition.TRIGGER.getName()));
		} else {
			alert.getTrigger().validate(context);
		}

		// The recipients are parsed only when present; when blank only MISSING_VALUE is added and
		// the parsed recipients are not set.
		if (mandatory(context, IcCubeSchedulerAlertJobDefinition.TO_ADDRESSES, alert.getToAddresses())) {
			alert.setParsedToAddresses(parse(context, IcCubeSchedulerAlertJobDefinition.TO_ADDRESSES, alert.getToAddresses()));
		}
		// The recipients on error are optional: blank adds no error and nothing is parsed.
		if (CdStringUtils.isNotNullAndNotBlank(alert.getToAddressesOnError())) {
			alert.setParsedToAddressesOnError(parse(context, IcCubeSchedulerAlertJobDefinition.TO_ADDRESSES_ON_ERROR, alert.getToAddressesOnError()));
		}
	}

	/**
	 * Returns whether the value is present, so the caller can skip work that needs it.
	 */
	private static boolean mandatory(IcCubeSchedulerDefinitionValidationContext context, CdProperty property, @Nullable String value) {
		if (CdStringUtils.isNullOrBlank(value)) {
			context.addError(new IcCubeSchedulerDefinitionError(IcCubeSchedulerDefinitionErrorCode.MISSING_VALUE, property.getName()));
			return false;
		}
		return true;
	}

	@Nullable
	private static InternetAddress[] parse(IcCubeSchedulerDefinitionValidationContext context, CdProperty property, String addresses) {
		try {
			InternetAddress[] parsed = InternetAddress.parse(addresses, true);
			for (InternetAddress address : parsed) {
				address.validate();
			}
			return parsed;
		} catch (AddressException ex) {
			// The first AddressException ends the parse; the error names the property and carries
			// the exception's message, and null is returned and stored on the alert.
			context.addError(new IcCubeSchedulerDefinitionError(IcCubeSchedulerDefinitionErrorCode.INVALID_RECIPIENTS,
					property.getName() + ": " + ex.getMessage()));
			return null;
		}
	}
}
