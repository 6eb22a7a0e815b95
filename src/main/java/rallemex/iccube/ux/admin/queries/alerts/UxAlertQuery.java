/*
 * Loads one alert job definition by uuid from the ALERTS scheduler and replies with its editable
 * model and a save action. executeQuery stores the loaded alert and the latest request uuid in
 * fields. attachUseCase reads those fields, so it only shows the alert name and the request link
 * if it runs after executeQuery; otherwise both are null.
 */
package rallemex.iccube.ux.admin.queries.alerts;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerAlertJobDefinition;
import rallemex.iccube.server.scheduler.runtime.IcCubeScheduler;
import rallemex.iccube.server.scheduler.runtime.IcCubeSchedulerKind;
import rallemex.iccube.ux.admin.queries.scheduler.common.UxAbstractSchedulerQuery;
import rallemex.iccube.ux.admin.queries.scheduler.common.UxScheduledJob;
import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.model.UxModel;
import rallemex.iccube.ux.common.model.UxModelReplyPayload;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.reply.UxErrorCode;
import rallemex.iccube.ux.common.reply.UxPayloadReply;
import rallemex.iccube.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

public class UxAlertQuery extends UxAbstractSchedulerQuery {
   @Nullable
   private String uuid;
   /**
    * Set by executeQuery. It stays null when the uuid is blank or unknown, and attachUseCase then
    * passes a null name.
    */
   @Nullable
   private IcCubeSchedulerAlertJobDefinition alert;
   /**
    * Uuid of the job's latest request, taken from the scheduled job. createUseCase uses it to add
    * a link to that request.
    */
   @Nullable
   private String requestUuid;

   protected UxAlertQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid) {
       super(meta, requestId);
       this.uuid = uuid;
   }

   @Override
   protected UxReply executeQuery(UxQueryContext queryContext) {
      // isNullOrBlank treats whitespace-only ids like null. Both fall to the ALERT_UNKNOWN reply
      // at the bottom with an empty detail, not the id.
      if (uuid != null && !CdStringUtils.isNullOrBlank(uuid)) {
          final OlapRuntimeContext rContext = queryContext.asRuntimeContext();
          final IcCubeScheduler scheduler = queryContext.getScheduler(IcCubeSchedulerKind.ALERTS);
          // The revision number is read before the definition is fetched and is then passed into
          // the model conversion along with it.
          final int revNumber = scheduler.getCurrentRevNumber(rContext);
          alert = (IcCubeSchedulerAlertJobDefinition) scheduler.getScheduleJobDefinition(rContext, uuid);

          if (alert == null) {
              // An id that passed the blank check but matches no definition reports ALERT_UNKNOWN
              // with that id as the detail.
              return UxReply.error(queryContext, CdError.create(UxErrorCode.ALERT_UNKNOWN, uuid));
          }
          final String alertUUID = uuid;
          final UxScheduledJob job = UxScheduledJob.create(queryContext, scheduler.getScheduledJob(rContext, alertUUID));
          requestUuid = job.getLatestRequestUUID();
          // The runtime job state is attached to the definition before conversion, so the
          // SCHEDULED_INFO property of UxAlertModelType has a value to show.
          alert.setScheduledInfo(job);
          final UxModel model = queryContext.convertToUxModel(revNumber, alert);
          final UxAction save = UxSaveAlertQueryMeta.createAction(queryContext, false, alertUUID);
          return UxReply.success(new UxModelReplyPayload(model, save));

      }
      return UxReply.error(queryContext, CdError.create(UxErrorCode.ALERT_UNKNOWN, ""));
   }

   @Override
   protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
       reply.withUseCase(UxAlertQueryMeta.createUseCase(queryContext, uuid, (alert != null) ? alert.getAlertName() : null, requestUuid));
   }


}
