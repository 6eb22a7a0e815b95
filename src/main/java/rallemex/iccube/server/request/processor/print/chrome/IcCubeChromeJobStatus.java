/*
 * Holds a job's id, its requesting principal, start time and request id, and exposes them through
 * read-only getters.
 */
package rallemex.iccube.server.request.processor.print.chrome;

import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.pub.principal.OlapPrincipal;

import java.util.Date;

public class IcCubeChromeJobStatus {

    private final String uuid;

    private final OlapPrincipal principal;

    private final Date startDate;

    private final String requestUUID;

    public IcCubeChromeJobStatus(String uuid, OlapPrincipal principal, long startDate, String requestUUID) {
        this.uuid = uuid;
        this.principal = principal;
        // Converts the epoch-millisecond argument to a Date once, and getStartDate hands out this
        // same instance.
        this.startDate = new Date(startDate);
        this.requestUUID = requestUUID;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Reads the name from the principal on each call.
     */
    public String getUserName() {
        return principal.getName();
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getStartDateServerTimeForJob() {
        return CdTimeUtils.formatServerTimeForRequest(startDate);
    }

    /**
     * Returns the request id string, not a request object.
     */
    public String getRequest() {
        return requestUUID;
    }
}
