package rallemex.iccube.ux.admin.queries.alerts;

import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.console.UxConsoleConstants;

/**
 * The request that saves an alert (not in this build): its action.
 */
public abstract class UxSaveAlertQueryMeta {

    /**
     * @param isNew the alert is a new one (else it replaces the alert of that uuid).
     */
    public static UxAction createAction(UxQueryContext context, boolean isNew, String uuid) {
        return new UxAction(UxConsoleConstants.QueryName.SaveAlert, context.getUxBabylonService().translateActionCaption("SaveAlert"),
                UxQueryMeta.createQueryUrl(UxConsoleConstants.QueryName.SaveAlert).addParam("uuid", uuid).addParam("new", String.valueOf(isNew)));
    }
}
