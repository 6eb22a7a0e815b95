/*
 * Builds the action of the Cron request: a translated caption and the request's URL, with no
 * parameter added.
 */
package rallemex.iccube.ux.admin.queries.scheduler.common;

import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.console.UxConsoleConstants;

/**
 * The request that helps to write a cron expression.
 */
public abstract class UxCronQueryMeta {

    public static UxAction createAction(UxQueryContext context) {
        return new UxAction(UxConsoleConstants.QueryName.Cron, context.getUxBabylonService().translateActionCaption("Cron"),
                UxQueryMeta.createQueryUrl(UxConsoleConstants.QueryName.Cron));
    }
}
