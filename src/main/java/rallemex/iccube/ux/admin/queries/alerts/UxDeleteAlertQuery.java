/*
 * Deletes one alert job definition by uuid from the ALERTS scheduler, passing the current user
 * name with the deletion. A scheduler definition error is logged and rewrapped as a DELETE_ERROR
 * validation reply. A null or blank uuid attempts no deletion and still replies with action
 * success.
 */
package rallemex.iccube.ux.admin.queries.alerts;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionError;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionErrorCode;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionErrorException;
import rallemex.iccube.server.scheduler.runtime.IcCubeScheduler;
import rallemex.iccube.server.scheduler.runtime.IcCubeSchedulerKind;
import rallemex.iccube.ux.admin.queries.scheduler.common.UxAbstractSchedulerQuery;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.reply.UxReply;
import rallemex.iccube.ux.common.utils.UxUtils;
import rallemex.iccube.ux.common.validation.UxValidationResult;

import org.jetbrains.annotations.Nullable;

public class UxDeleteAlertQuery extends UxAbstractSchedulerQuery {
   @Nullable
   private String uuid;

   protected UxDeleteAlertQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid) {
       super(meta, requestId);
       this.uuid = uuid;
   }

   @Override
   protected UxReply executeQuery(UxQueryContext queryContext) {
      // A null or blank uuid skips the scheduler entirely and falls through to the success reply
      // at the end, so a request naming no alert is not reported as an error.
      if (uuid != null && !CdStringUtils.isNullOrBlank(uuid)) {
          final IcCubeScheduler scheduler = queryContext.getScheduler(IcCubeSchedulerKind.ALERTS);
          try {
              scheduler.deleteJobDefinitionX(queryContext.asRuntimeContext(), queryContext.getUserName(), null, uuid);
              return UxReply.actionSuccess();
          } catch (IcCubeSchedulerDefinitionErrorException ex) {
              OlapLoggers.SCHEDULER.error("[ALERT] delete alert [" + uuid + "] error", ex);
              // The underlying error is translated with the OLAP translation service and rewrapped
              // under DELETE_ERROR, so the reply always shows a delete error whatever the original
              // code was.
              final IcCubeSchedulerDefinitionError error = new IcCubeSchedulerDefinitionError(IcCubeSchedulerDefinitionErrorCode.DELETE_ERROR, ex.getError().asMessage(queryContext.getOlapBabylonService()));
              final UxValidationResult validation = UxUtils.setupValidationResult(queryContext, queryContext.getOlapBabylonService(), error);
              // The failure is returned as validation errors rather than a generic error reply,
              // and it carries the translated message.
              return UxReply.validationErrors(validation);
          }
      }
      return UxReply.actionSuccess();
   }
}
