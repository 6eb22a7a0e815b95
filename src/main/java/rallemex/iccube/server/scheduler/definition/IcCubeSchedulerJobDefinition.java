/*
 * Base of scheduled job definitions, typed by T so each subclass's validator receives the concrete
 * type. JAXB stores the uuid, flags and trigger as XML through field access; write() sends them as
 * JSON and read() fills them back. The CdProperty constants name these fields by their Java field
 * names. validate() runs the subclass validator against the owning scheduler definition and
 * collects the errors in a fresh context.
 */
package rallemex.iccube.server.scheduler.definition;

import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriteable;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.server.scheduler.definition.trigger.IcCubeSchedulerCronTriggerDefinition;
import rallemex.iccube.server.scheduler.definition.trigger.IcCubeSchedulerOnDataChangedTriggerDefinition;
import rallemex.iccube.server.scheduler.definition.trigger.IcCubeSchedulerTriggerDefinition;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionError;
import rallemex.iccube.server.scheduler.validation.IcCubeSchedulerDefinitionValidationContext;
import rallemex.iccube.ux.admin.queries.scheduler.common.UxScheduledJob;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * A job of a scheduler: its uuid, description, whether it is enabled and goes on after an error,
 * and the trigger that starts it. Stored as XML (JAXB, fields) and sent as JSON ({@link #write}).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class IcCubeSchedulerJobDefinition<T extends IcCubeSchedulerJobDefinition<T>> implements JsonWriteable {

	public static final CdProperty UUID_ = new CdReadWriteProperty(IcCubeSchedulerJobDefinition.class, "uuid", CdProperty.Access.FIELD);

	public static final CdProperty DESCRIPTION = new CdReadWriteProperty(IcCubeSchedulerJobDefinition.class, "description", CdProperty.Access.FIELD);

	public static final CdProperty SCHEDULED_INFO = new CdReadWriteProperty(IcCubeSchedulerJobDefinition.class, "scheduledInfo", CdProperty.Access.FIELD);

	public static final CdProperty ENABLED = new CdReadWriteProperty(IcCubeSchedulerJobDefinition.class, "enabled", CdProperty.Access.FIELD);

	public static final CdProperty CONTINUE_ON_ERROR = new CdReadWriteProperty(IcCubeSchedulerJobDefinition.class, "continueOnError", CdProperty.Access.FIELD);

	public static final CdProperty TRIGGER = new CdReadWriteProperty(IcCubeSchedulerJobDefinition.class, "trigger", CdProperty.Access.FIELD);

	/**
	 * A random uuid is assigned at construction. A definition read from XML or JSON replaces it
	 * only when the source supplies one.
	 */
	@XmlElement(name = "uuid", required = true)
	private String uuid = UUID.randomUUID().toString();

	@XmlElement(name = "description")
	@Nullable
	private String description;

	/**
	 * New jobs are enabled by default; read() also treats a missing "enabled" as true.
	 */
	@XmlElement(name = "enabled")
	private boolean enabled = true;

	@XmlElement(name = "continueOnError")
	private boolean continueOnError;

	/**
	 * JAXB picks the trigger class from the element name: cronTrigger or onDataChangedTrigger.
	 */
	@XmlElements({
			@XmlElement(name = "cronTrigger", type = IcCubeSchedulerCronTriggerDefinition.class),
			@XmlElement(name = "onDataChangedTrigger", type = IcCubeSchedulerOnDataChangedTriggerDefinition.class)
	})
	@Nullable
	protected IcCubeSchedulerTriggerDefinition trigger;

	/**
	 * The state of the job in its scheduler, set before the definition is sent to the UX.
	 */
	@XmlTransient
	@Nullable
	private UxScheduledJob scheduledInfo;

	public abstract OlapValidator<IcCubeSchedulerDefinitionValidationContext, IcCubeSchedulerDefinition, T> getValidator();

	/**
	 * The errors of this job definition once validated within the scheduler's definition.
	 */
	@SuppressWarnings("unchecked")
	public List<IcCubeSchedulerDefinitionError> validate(IcCubeSchedulerDefinition owner) {
		IcCubeSchedulerDefinitionValidationContext context = new IcCubeSchedulerDefinitionValidationContext();
		// The unchecked cast relies on each subclass declaring itself as T.
		getValidator().validate(context, owner, (T) this);
		return context.getErrors();
	}

	/**
	 * The triggers a job of this kind may be started with (a new list each call).
	 */
	public List<Object> getTriggerDefinitions() {
		// The base kind offers only a default-constructed cron trigger.
		List<Object> triggers = new ArrayList<>();
		triggers.add(new IcCubeSchedulerCronTriggerDefinition());
		return triggers;
	}

	/**
	 * The schema whose data changes start an on-data-changed trigger; null when there is none.
	 */
	@Nullable
	public String getSchemaForOnDataChanged() {
		return null;
	}

	public abstract String getInfoForLogging();

	public String getUuid() {
		return uuid;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isContinueOnError() {
		return continueOnError;
	}

	@Nullable
	public IcCubeSchedulerTriggerDefinition getTrigger() {
		return trigger;
	}

	public void setScheduledInfo(UxScheduledJob scheduledInfo) {
		this.scheduledInfo = scheduledInfo;
	}

	@Override
	public void write(JsonWriter writer) {
		// Fields are separated by explicit "," writes; scheduledInfo is left out of the JSON.
		writer
				.write("uuid", uuid)
				.write(",").write("description", description)
				.write(",").write("enabled", enabled)
				.write(",").write("continueOnError", continueOnError)
				.write(",").write("trigger", trigger)
		;
	}

	public void read(JsonReader reader) {
		String uuid = reader.readString("uuid");
		if (uuid != null) {
			this.uuid = uuid;
		}
		// Set to whatever readString returns, including null, so reading JSON without
		// "description" clears any earlier value.
		description = reader.readString("description");
		// A missing "enabled" reads as true and a missing "continueOnError" as false, matching the
		// field defaults. For example, {"enabled":false} disables the job, while {} leaves it
		// enabled.
		enabled = !Boolean.FALSE.equals(reader.readBoolean("enabled"));
		continueOnError = Boolean.TRUE.equals(reader.readBoolean("continueOnError"));
		JsonReader trigger = reader.readObject("trigger");
		// A missing trigger object clears the trigger; an unknown "type" makes create() throw
		// IllegalArgumentException out of read().
		this.trigger = trigger != null ? IcCubeSchedulerTriggerDefinition.create(trigger) : null;
	}
}
