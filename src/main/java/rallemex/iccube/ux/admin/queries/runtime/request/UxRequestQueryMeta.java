/*
 * Builds the action that opens the status of one server request; the caller gives the caption,
 * which is not translated here, and the URL carries the request's uuid.
 */
package rallemex.iccube.ux.admin.queries.runtime.request;

import rallemex.iccube.request.status.IcCubeRequestStatus;
import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.console.UxConsoleConstants;

/**
 * The request that shows a request of the server (its status) by uuid.
 */
public abstract class UxRequestQueryMeta {

    public static UxAction createAction(UxQueryContext context, String caption, IcCubeRequestStatus request) {
        return new UxAction(UxConsoleConstants.QueryName.Request, caption,
                UxQueryMeta.createQueryUrl(UxConsoleConstants.QueryName.Request).addParam("uuid", request.getUUID()));
    }
}
