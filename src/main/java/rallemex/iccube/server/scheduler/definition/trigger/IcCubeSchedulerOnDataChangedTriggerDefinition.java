/*
 * Holds a period count and a TimeUnit; the no-arg constructor, which create() uses before read(),
 * starts at 1 hour. validate() flags a non-positive period or a null unit as INVALID_VALUE. JSON
 * stores the unit by its enum name.
 */
package rallemex.iccube.server.scheduler.definition.trigger;

import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionError;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionErrorCode;
import rallemex.iccube.server.scheduler.validation.IcCubeSchedulerDefinitionValidationContext;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.concurrent.TimeUnit;

/**
 * Starts a job when the data of its schema changed (see the job's schema for on-data-changed), at
 * most once a period.
 */
public class IcCubeSchedulerOnDataChangedTriggerDefinition extends IcCubeSchedulerTriggerDefinition {

	public static final String TYPE_NAME = "onDataChanged";

	public static final CdProperty PERIOD = new CdReadWriteProperty(IcCubeSchedulerOnDataChangedTriggerDefinition.class, "period",
			CdProperty.Access.FIELD);

	public static final CdProperty PERIOD_UNIT = new CdReadWriteProperty(IcCubeSchedulerOnDataChangedTriggerDefinition.class, "periodUnit",
			CdProperty.Access.FIELD);

	@XmlElement(name = "period", required = true)
	private int period;

	/**
	 * Can be null despite being required, because read() sets it to null when "periodUnit" is
	 * absent.
	 */
	@XmlElement(name = "periodUnit", required = true)
	private TimeUnit periodUnit;

	/**
	 * At most once an hour.
	 */
	public IcCubeSchedulerOnDataChangedTriggerDefinition() {
		this(1, TimeUnit.HOURS);
	}

	public IcCubeSchedulerOnDataChangedTriggerDefinition(int period, TimeUnit periodUnit) {
		this.period = period;
		this.periodUnit = periodUnit;
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}

	@Override
	public void validate(IcCubeSchedulerDefinitionValidationContext context) {
		if (period <= 0 || periodUnit == null) {
			// The message is the property name followed by the period and unit, for example ending
			// in "0 HOURS" or "5 null".
			context.addError(new IcCubeSchedulerDefinitionError(IcCubeSchedulerDefinitionErrorCode.INVALID_VALUE, PERIOD.getName() + " " + period + " " + periodUnit));
		}
	}

	@Override
	public void write(JsonWriter writer) {
		super.write(writer);
		writer.write(",").write("period", period).write(",").write("periodUnit", periodUnit != null ? periodUnit.name() : null);
	}

	@Override
	protected void read(JsonReader reader) {
		Integer period = reader.readInt("period");
		String unit = reader.readString("periodUnit");
		// A missing period becomes 0, which validate() then rejects. TimeUnit.valueOf throws
		// IllegalArgumentException for a name that is not a constant, for example lower-case
		// "hours".
		this.period = period != null ? period : 0;
		this.periodUnit = unit != null ? TimeUnit.valueOf(unit) : null;
	}
}
