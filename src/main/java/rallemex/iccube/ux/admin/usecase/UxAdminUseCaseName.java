package rallemex.iccube.ux.admin.usecase;

import rallemex.iccube.ux.console.UxConsoleConstants;

/**
 * The use cases of the admin console, each opened by a request.
 */
public enum UxAdminUseCaseName {
    Alert(UxConsoleConstants.QueryName.Alert),
    Alerts(UxConsoleConstants.QueryName.Alerts);

    private final UxConsoleConstants.QueryName query;

    UxAdminUseCaseName(UxConsoleConstants.QueryName query) {
        this.query = query;
    }

    public UxConsoleConstants.QueryName getQuery() {
        return query;
    }
}
