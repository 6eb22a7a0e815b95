package rallemex.iccube.ux.admin.queries.alerts;

import rallemex.iccube.ux.common.url.UxUrl;

/**
 * The list of the alerts (its request is not in this build): its help page.
 */
public class UxAlertsQueryMeta {
    public static final UxAlertsQueryMeta Alerts = new UxAlertsQueryMeta();

    public static final String HELP_URL = "/olap/doc/alerts";

    protected UxAlertsQueryMeta() {
    }

    public UxUrl helpUrl() {
        return new UxUrl(HELP_URL);
    }
}
