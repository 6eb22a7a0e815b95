/*
 * Sets up the property sheet of a job's trigger. The type field is an enumeration of the types of
 * the triggers that a new definition of the scheduler kind returns; the other fields depend on the
 * model's trigger class. A cron trigger gets its expression, an on-data-changed trigger its period
 * and unit, and a null model or any other trigger only the type field.
 */
package rallemex.iccube.ux.admin.queries.scheduler.common;

import rallemex.iccube.server.scheduler.definition.trigger.IcCubeSchedulerCronTriggerDefinition;
import rallemex.iccube.server.scheduler.definition.trigger.IcCubeSchedulerOnDataChangedTriggerDefinition;
import rallemex.iccube.server.scheduler.definition.trigger.IcCubeSchedulerTriggerDefinition;
import rallemex.iccube.server.scheduler.runtime.IcCubeSchedulerKind;
import rallemex.iccube.ux.common.field.UxFieldTypes;
import rallemex.iccube.ux.common.model.UxModelType;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * The trigger of a job, whichever its type: the type (one of the triggers the jobs of the kind may
 * be started with), then the settings of the trigger's type.
 */
public class UxAbstractSchedulerTriggerModelType extends UxModelType<IcCubeSchedulerTriggerDefinition> {
    /**
     * The group of every trigger property, so they appear together.
     */
    public static final String GROUP_TRIGGER = "group.trigger";

    /**
     * Decides which trigger types the type field offers.
     */
    private final IcCubeSchedulerKind kind;

    private UxAbstractSchedulerTriggerModelType(IcCubeSchedulerKind kind) {
        super("trigger", IcCubeSchedulerTriggerDefinition.class);
        this.kind = kind;
    }

    public static UxAbstractSchedulerTriggerModelType create(UxQueryContext context, IcCubeSchedulerKind kind) {
        return new UxAbstractSchedulerTriggerModelType(kind);
    }

    @Override
    protected void doSetupProperties(UxQueryContext context, @Nullable Object modelOwner, @Nullable IcCubeSchedulerTriggerDefinition model) {
        final UxBabylonService babylon = context.getUxBabylonService();
        final List<String> types = new ArrayList<>();
        // A new definition of the kind is created on each setup just to list its triggers; types
        // keep the order it returns them in.
        for (Object trigger : kind.newDefinition().getTriggerDefinitions()) {
            types.add(((IcCubeSchedulerTriggerDefinition) trigger).getType());
        }
        // The type field is built from the types collected above, so it only offers triggers this
        // kind supports.
        addProperty(context, GROUP_TRIGGER, IcCubeSchedulerTriggerDefinition.TYPE, UxFieldTypes.ENUMERABLE(babylon, String.class, types), true, false, true);
        // The fields follow the model's current trigger class, so changing the type changes which
        // settings appear.
        if (model instanceof IcCubeSchedulerCronTriggerDefinition) {
            addProperty(context, GROUP_TRIGGER, IcCubeSchedulerCronTriggerDefinition.CRON_EXPRESSION, UxFieldTypes.STRING, true, false, true);
        } else if (model instanceof IcCubeSchedulerOnDataChangedTriggerDefinition) {
            addProperty(context, GROUP_TRIGGER, IcCubeSchedulerOnDataChangedTriggerDefinition.PERIOD, UxFieldTypes.INTEGER, true, false, true);
            // The unit is offered as the values of TimeUnit.
            addProperty(context, GROUP_TRIGGER, IcCubeSchedulerOnDataChangedTriggerDefinition.PERIOD_UNIT, UxFieldTypes.ENUM(babylon, TimeUnit.class), true, false, true);
        }
    }
}
