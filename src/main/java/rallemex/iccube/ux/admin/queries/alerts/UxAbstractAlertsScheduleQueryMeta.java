package rallemex.iccube.ux.admin.queries.alerts;

import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.console.UxConsoleConstants;

/**
 * Base of the metas of the requests on the alerts (the jobs of the ALERTS scheduler).
 */
public abstract class UxAbstractAlertsScheduleQueryMeta extends UxQueryMeta {

    protected UxAbstractAlertsScheduleQueryMeta(UxConsoleConstants.QueryName name) {
        super(name);
    }
}
