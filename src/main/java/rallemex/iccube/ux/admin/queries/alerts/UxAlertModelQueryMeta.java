/*
 * Serves the AlertModel request: builds a new alert and returns it as a UX model, with the action
 * that saves it. The ALERTS scheduler's current revision is read and put into the model, the
 * number saveJobDefinitionX compares with when a change gives one.
 */
package rallemex.iccube.ux.admin.queries.alerts;

import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerAlertJobDefinition;
import rallemex.iccube.server.scheduler.runtime.IcCubeSchedulerKind;
import rallemex.iccube.ux.admin.queries.scheduler.common.UxAbstractSchedulerQuery;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.model.UxModelReplyPayload;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.reply.UxReply;
import rallemex.iccube.ux.console.UxConsoleConstants;
import rallemex.iccube.ux.processor.UxServerRequestParams;

/**
 * The model of a new alert (its property sheet, set up for an empty model) and the action that
 * saves it.
 */
public class UxAlertModelQueryMeta extends UxAbstractAlertsScheduleQueryMeta {
    /**
     * The single instance used as this request's meta.
     */
    public static final UxAlertModelQueryMeta AlertModel = new UxAlertModelQueryMeta();

    protected UxAlertModelQueryMeta() {
        super(UxConsoleConstants.QueryName.AlertModel);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) {
        // Only the request id is read from the parameters; the alert is created on execution.
        return new Query(this, params.getRequestId());
    }

    private static class Query extends UxAbstractSchedulerQuery {
        Query(UxQueryMeta meta, OlapRequestId requestId) {
            super(meta, requestId);
        }

        @Override
        protected UxReply executeQuery(UxQueryContext queryContext) {
            // The revision is read before the alert is built and goes into the model with it.
            final int revNumber = queryContext.getScheduler(IcCubeSchedulerKind.ALERTS).getCurrentRevNumber(queryContext.asRuntimeContext());
            final IcCubeSchedulerAlertJobDefinition alert = new IcCubeSchedulerAlertJobDefinition().setupForEmptyModel();
            // The save action is marked new and carries the new alert's uuid, so saving it stores
            // a definition under that uuid.
            return UxReply.success(new UxModelReplyPayload(queryContext.convertToUxModel(revNumber, alert),
                    UxSaveAlertQueryMeta.createAction(queryContext, true, alert.getUuid())));
        }
    }
}
