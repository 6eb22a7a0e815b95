/*
 * Copies a runtime job's status and latest request uuid when it is created, for sending to the
 * client. Both fields are final, so later changes of the runtime job do not show in an existing
 * instance.
 */
package rallemex.iccube.ux.admin.queries.scheduler.common;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.server.scheduler.runtime.IcCubeScheduledJob;
import rallemex.iccube.ux.UxSerializable;
import rallemex.iccube.ux.common.query.UxQueryContext;

import org.jetbrains.annotations.Nullable;

/**
 * The state of a job in its scheduler, as the client shows it: its status and the uuid of the
 * latest request that ran it.
 */
public class UxScheduledJob implements UxSerializable {
    /**
     * The properties are named as the fields below, with field access.
     */
    public static final CdProperty STATUS = new CdReadWriteProperty(UxScheduledJob.class, "status", CdProperty.Access.FIELD);
    public static final CdProperty LATEST_REQUEST_UUID = new CdReadWriteProperty(UxScheduledJob.class, "latestRequestUUID", CdProperty.Access.FIELD);

    private final IcCubeScheduledJob.Status status;
    @Nullable
    private final String latestRequestUUID;

    private UxScheduledJob(IcCubeScheduledJob.Status status, @Nullable String latestRequestUUID) {
        this.status = status;
        this.latestRequestUUID = latestRequestUUID;
    }

    public static UxScheduledJob create(UxQueryContext context, IcCubeScheduledJob job) {
        // The status is derived now from whether the job's definition is enabled; the latest
        // request uuid may be null when no request has been recorded.
        return new UxScheduledJob(job.getStatus(), job.getLatestRequestUUID());
    }

    @Nullable
    public String getLatestRequestUUID() {
        return latestRequestUUID;
    }
}
