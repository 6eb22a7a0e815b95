/*
 * Query metadata for a single alert. The shared Alert instance parses the uuid request parameter
 * into a UxAlertQuery, builds the alert's URL, and assembles the use case attached to the reply.
 * createUseCase starts from the cron action list, then appends a request link when the latest
 * request's status is still known, and a delete action when a uuid is present. Its help link is
 * borrowed from the alerts list metadata.
 */
package rallemex.iccube.ux.admin.queries.alerts;

import rallemex.iccube.request.status.IcCubeRequestStatus;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.ux.admin.queries.runtime.request.UxRequestQueryMeta;
import rallemex.iccube.ux.admin.queries.scheduler.common.UxCronQueryMeta;
import rallemex.iccube.ux.admin.queries.utils.UxArrays;
import rallemex.iccube.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.iccube.ux.admin.usecase.UxAdminUseCaseRepository;
import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.query.UxQueryParserException;
import rallemex.iccube.ux.common.url.UxUrl;
import rallemex.iccube.ux.common.usecase.UxUseCase;
import rallemex.iccube.ux.common.usecase.UxUseCaseBuilder;
import rallemex.iccube.ux.common.usecase.UxUseCaseTitle;
import rallemex.iccube.ux.console.UxConsoleConstants;
import rallemex.iccube.ux.processor.UxBabylonService;
import rallemex.iccube.ux.processor.UxServerRequestParams;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxAlertQueryMeta extends UxAbstractAlertsScheduleQueryMeta {
   /**
    * This is the single shared instance, since the constructor is protected; createUseCase builds
    * its URLs and actions through it.
    */
   public static final UxAlertQueryMeta Alert = new UxAlertQueryMeta();

   protected UxAlertQueryMeta() {
       super(UxConsoleConstants.QueryName.Alert);
   }

   @Nullable
   @Override
   public UxUrl helpUrl() {
       return UxAlertsQueryMeta.Alerts.helpUrl();
   }

   @Override
   public List<UxAction> createActions(UxQueryContext context) {
       return UxArrays.asList(UxCronQueryMeta.createAction(context));
   }

   @Override
   public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
      // The uuid is passed on unchecked. UxAlertQuery answers a null or blank value with
      // ALERT_UNKNOWN.
      final String uuid = params.getStringParameter("uuid");
      return new UxAlertQuery(this, params.getRequestId(), uuid);
   }

   public UxUrl createQueryUrl(String uuid) {
       return createQueryUrl().addParam("uuid", uuid);
   }

   public static UxUseCase createUseCase(UxQueryContext context, @Nullable String uuid, @Nullable String name, @Nullable String requestUuid) {
       final UxBabylonService babylon = context.getUxBabylonService();
       // The list returned by createActions is appended to below, so this relies on createActions
       // returning a list that accepts add.
       final List<UxAction> actions = Alert.createActions(context);
       if(requestUuid != null) {
           final IcCubeRequestStatusManager manager = context.getRequestStatusManager();
           final IcCubeRequestStatus request = manager.getRequestStatus(requestUuid);
           // When the manager no longer holds a status for the request uuid, the lookup returns
           // null and no request link is added.
           if(request != null) {
               actions.add(UxRequestQueryMeta.createAction(context, babylon.translateActionCaption("ScheduleRequest"), request));
           }
       }
       if(uuid != null) {
           actions.add(UxDeleteAlertQueryMeta.createAction(context, uuid, name));
       }
       // The extra title shows the alert name when it is known and otherwise the uuid, under the
       // Alerts use case, and bookmarks the same alert URL.
       return new UxUseCaseBuilder(context, Alert).withId(UxAdminUseCaseName.Alert).withUrl(Alert.createQueryUrl(uuid))
               .withExtraTitle(new UxUseCaseTitle(context.getUseCase(UxAdminUseCaseName.Alerts), (name != null) ? name : uuid,
                       UxAdminUseCaseRepository.asBookmark(Alert.createQueryUrl(uuid)))).withActions(actions).build(true);
   }
}
