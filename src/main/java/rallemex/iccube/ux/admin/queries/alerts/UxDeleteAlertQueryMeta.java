/*
 * Describes the DeleteAlert request: parses the "uuid" parameter into its query, and builds the
 * action that asks the user to confirm the delete of one alert. The action's URL carries the same
 * "uuid" parameter that parseQuery reads back.
 */
package rallemex.iccube.ux.admin.queries.alerts;

import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.console.UxConsoleConstants;
import rallemex.iccube.ux.processor.UxBabylonService;
import rallemex.iccube.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes the alert of the parameter "uuid".
 */
public class UxDeleteAlertQueryMeta extends UxAbstractAlertsScheduleQueryMeta {
    public static final UxDeleteAlertQueryMeta DeleteAlert = new UxDeleteAlertQueryMeta();

    protected UxDeleteAlertQueryMeta() {
        super(UxConsoleConstants.QueryName.DeleteAlert);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) {
        // The "uuid" parameter names the alert, the same one the action below adds to its URL.
        return new UxDeleteAlertQuery(this, params.getRequestId(), params.getStringParameter("uuid"));
    }

    /**
     * The user confirms the delete of the alert, named by its name (else its uuid).
     */
    public static UxAction createAction(UxQueryContext context, String uuid, @Nullable String name) {
        // Caption and confirmation are both translated; the confirmation names the alert by name,
        // or by uuid when the name is null.
        final UxBabylonService babylon = context.getUxBabylonService();
        return new UxAction(UxConsoleConstants.QueryName.DeleteAlert, babylon.translateActionCaption("DeleteAlert"),
                DeleteAlert.createQueryUrl().addParam("uuid", uuid), babylon.translate("confirm.DeleteAlert", name != null ? name : uuid));
    }
}
