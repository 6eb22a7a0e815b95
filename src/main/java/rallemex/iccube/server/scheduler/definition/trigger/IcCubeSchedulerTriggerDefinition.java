package rallemex.iccube.server.scheduler.definition.trigger;

import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriteable;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadProperty;
import rallemex.iccube.server.scheduler.validation.IcCubeSchedulerDefinitionValidationContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * What starts a scheduled job. Sent as JSON with its type ({@link #getType()}) first.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class IcCubeSchedulerTriggerDefinition implements JsonWriteable {

	public static final CdProperty TYPE = new CdReadProperty(IcCubeSchedulerTriggerDefinition.class, "type");

	/**
	 * The name of the trigger's kind (e.g. "cron").
	 */
	public abstract String getType();

	/**
	 * Reports the errors of the trigger's settings.
	 */
	public abstract void validate(IcCubeSchedulerDefinitionValidationContext context);

	protected abstract void read(JsonReader reader);

	@Override
	public void write(JsonWriter writer) {
		writer.write("type", getType());
	}

	/**
	 * The trigger of the JSON's type, its settings read.
	 */
	public static IcCubeSchedulerTriggerDefinition create(JsonReader reader) {
		String type = reader.readString("type");
		IcCubeSchedulerTriggerDefinition trigger;
		if (IcCubeSchedulerCronTriggerDefinition.TYPE_NAME.equals(type)) {
			trigger = new IcCubeSchedulerCronTriggerDefinition();
		} else if (IcCubeSchedulerOnDataChangedTriggerDefinition.TYPE_NAME.equals(type)) {
			trigger = new IcCubeSchedulerOnDataChangedTriggerDefinition();
		} else {
			throw new IllegalArgumentException("unknown trigger type [" + type + "]");
		}
		trigger.read(reader);
		return trigger;
	}
}
