/*
 * Declares the sheet of a scheduled job's state: its status and latest request uuid, in one group,
 * both with the same settings.
 */
package rallemex.iccube.ux.admin.queries.scheduler.common;

import rallemex.iccube.server.scheduler.runtime.IcCubeScheduledJob;
import rallemex.iccube.ux.common.field.UxFieldTypes;
import rallemex.iccube.ux.common.model.UxModelType;
import rallemex.iccube.ux.common.query.UxQueryContext;

import org.jetbrains.annotations.Nullable;

/**
 * The (read-only) state of a scheduled job.
 */
public class UxScheduledJobModelType extends UxModelType<UxScheduledJob> {
    public static final String GROUP_SCHEDULED_JOB = "group.scheduledJob";

    private UxScheduledJobModelType() {
        super("scheduledJob", UxScheduledJob.class);
    }

    public static UxScheduledJobModelType create(UxQueryContext context) {
        return new UxScheduledJobModelType();
    }

    @Override
    protected void doSetupProperties(UxQueryContext context, @Nullable Object modelOwner, @Nullable UxScheduledJob model) {
        // The status is shown as the enum's values, SCHEDULED or DISABLED.
        addProperty(context, GROUP_SCHEDULED_JOB, UxScheduledJob.STATUS, UxFieldTypes.ENUM(context.getUxBabylonService(), IcCubeScheduledJob.Status.class), true, true, false);
        addProperty(context, GROUP_SCHEDULED_JOB, UxScheduledJob.LATEST_REQUEST_UUID, UxFieldTypes.STRING, true, true, false);
    }
}
