/*
 * Stores one cron expression and reports a null or blank one as MISSING_VALUE on "cronExpression".
 * In JSON the expression follows the base "type" entry.
 */
package rallemex.iccube.server.scheduler.definition.trigger;

import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionError;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionErrorCode;
import rallemex.iccube.server.scheduler.validation.IcCubeSchedulerDefinitionValidationContext;

import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Nullable;

/**
 * Starts a job at the times of a cron expression (e.g. "0 0 8 * * ?").
 */
public class IcCubeSchedulerCronTriggerDefinition extends IcCubeSchedulerTriggerDefinition {

	public static final String TYPE_NAME = "cron";

	public static final CdProperty CRON_EXPRESSION = new CdReadWriteProperty(IcCubeSchedulerCronTriggerDefinition.class, "cronExpression",
			CdProperty.Access.FIELD);

	/**
	 * Required in XML but null until set, for example on the instance getTriggerDefinitions
	 * creates; validate() reports that case.
	 */
	@XmlElement(name = "cronExpression", required = true)
	@Nullable
	private String cronExpression;

	@Override
	public String getType() {
		return TYPE_NAME;
	}

	@Override
	public void validate(IcCubeSchedulerDefinitionValidationContext context) {
		if (CdStringUtils.isNullOrBlank(cronExpression)) {
			context.addError(new IcCubeSchedulerDefinitionError(IcCubeSchedulerDefinitionErrorCode.MISSING_VALUE, CRON_EXPRESSION.getName()));
		}
	}

	@Override
	public void write(JsonWriter writer) {
		super.write(writer);
		writer.write(",").write("cronExpression", cronExpression);
	}

	@Override
	protected void read(JsonReader reader) {
		// Only the expression is read here, because create() has already read "type".
		cronExpression = reader.readString("cronExpression");
	}
}
