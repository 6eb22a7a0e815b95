/*
 * Describes the editing form for a scheduled alert job definition. doSetupProperties files each
 * field of IcCubeSchedulerAlertJobDefinition under one of the group keys declared below, with its
 * field type and, for some fields, a completion or file-chooser action. The general, trigger, MDX
 * and e-mail groups are always added. The deprecated PDF group is added only when report viz is
 * enabled, and the attachment group only when report V8 is enabled. Inside the attachment group,
 * several fields are tied to a chosen AlertAttachmentType value, and the page-size choices are
 * read from the print service configuration each time the properties are set up.
 */
package rallemex.iccube.ux.admin.queries.alerts;

import rallemex.iccube.server.print.IcCubePrintComponentConfiguration;
import rallemex.iccube.server.request.processor.print.IcCubePrintService;
import rallemex.iccube.server.request.processor.print.paper.IcCubePaperSizes;
import rallemex.iccube.server.scheduler.definition.AlertAttachmentType;
import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerAlertJobDefinition;
import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerJobDefinition;
import rallemex.iccube.server.scheduler.runtime.IcCubeSchedulerKind;
import rallemex.iccube.ux.admin.queries.completion.UxCompleteQueryMeta;
import rallemex.iccube.ux.admin.queries.completion.UxCompletionType;
import rallemex.iccube.ux.admin.queries.scheduler.common.UxAbstractSchedulerTriggerModelType;
import rallemex.iccube.ux.admin.queries.scheduler.common.UxScheduledJobModelType;
import rallemex.iccube.ux.builder.queries.fs.UxFileChooserNodeType;
import rallemex.iccube.ux.builder.queries.fs.UxFileChooserQueryMeta;
import rallemex.iccube.ux.common.field.UxFieldEditorMeta;
import rallemex.iccube.ux.common.field.UxFieldTypes;
import rallemex.iccube.ux.common.model.UxModelType;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxAlertModelType extends UxModelType<IcCubeSchedulerAlertJobDefinition> {
       /**
        * These strings are the group identifiers handed to addProperty, and every property
        * registered below lands in exactly one of them.
        */
       public static final String GROUP_GENERAL = "group.alertGeneral";
       public static final String GROUP_TRIGGER = "group.alertTrigger";
       public static final String GROUP_MDX = "group.alertMdx";
       public static final String GROUP_EMAIL = "group.alertEMail";
   public static final String GROUP_ATTACHEMENT = "group.alertAttachment";
   public static final String GROUP_PDF_DEPRECATED = "group.alertPDF_deprecated";

   public UxAlertModelType() {
       super("alert", IcCubeSchedulerAlertJobDefinition.class);
   }

   /**
    * Neither model nor modelOwner is read in this method. The fields registered therefore depend
    * only on the context flags and on the print service, not on the alert being edited.
    */
   @Override
   protected void doSetupProperties(UxQueryContext context, @Nullable Object modelOwner, @Nullable IcCubeSchedulerAlertJobDefinition model) {
       // The translation service is fetched once because the LOCALE, ENUM and ENUMERABLE field
       // types below each take it as an argument.
       final UxBabylonService babylon = context.getUxBabylonService();

       addProperty(context, GROUP_GENERAL, IcCubeSchedulerJobDefinition.UUID_, UxFieldTypes.STRING, true, true, true);
       addProperty(context, GROUP_GENERAL, IcCubeSchedulerAlertJobDefinition.ALERT_NAME, UxFieldTypes.STRING, true, false, true);
       addProperty(context, GROUP_GENERAL, IcCubeSchedulerJobDefinition.DESCRIPTION, UxFieldTypes.STRING, true, false, true);
       // Scheduled info is a nested model type built from the context rather than a plain field
       // type. UxAlertQuery fills this value with the job's runtime state before converting the
       // alert, so it shows live scheduling data.
       addProperty(context, GROUP_GENERAL, IcCubeSchedulerJobDefinition.SCHEDULED_INFO, UxScheduledJobModelType.create(context), false, true, true, false);
       addProperty(context, GROUP_GENERAL, IcCubeSchedulerJobDefinition.ENABLED, UxFieldTypes.BOOLEAN, true, false, false);
       addProperty(context, GROUP_GENERAL, IcCubeSchedulerJobDefinition.CONTINUE_ON_ERROR, UxFieldTypes.BOOLEAN, true, false, false);

       // The trigger editor is built for the ALERTS scheduler kind, the same kind that
       // UxAlertQuery and UxDeleteAlertQuery use to look up the scheduler.
       addProperty(context, GROUP_TRIGGER, IcCubeSchedulerJobDefinition.TRIGGER, UxAbstractSchedulerTriggerModelType.create(context, IcCubeSchedulerKind.ALERTS), true, false, true);

       // Role and schema names carry completion actions, of the role and deployed-schema
       // completion types, so the editor can propose existing values instead of relying on free
       // text alone.
       addProperty(context, GROUP_MDX, IcCubeSchedulerAlertJobDefinition.ROLE_NAME, UxFieldTypes.STRING, UxCompleteQueryMeta.createAction(context, UxCompletionType.role), true, true, false, true);
       addProperty(context, GROUP_MDX, IcCubeSchedulerAlertJobDefinition.LOCALE, UxFieldTypes.LOCALE(babylon), true, false, false);
       addProperty(context, GROUP_MDX, IcCubeSchedulerAlertJobDefinition.SCHEMA_NAME, UxFieldTypes.STRING, UxCompleteQueryMeta.createAction(context, UxCompletionType.deployedSchema), true, true, false, true);
       addProperty(context, GROUP_MDX, IcCubeSchedulerAlertJobDefinition.ALERT_CUBE_NAME, UxFieldTypes.STRING, true, false, false);
       addProperty(context, GROUP_MDX, IcCubeSchedulerAlertJobDefinition.ALERT_STATEMENT, UxFieldTypes.STRING, true, false, true);

       addProperty(context, GROUP_EMAIL, IcCubeSchedulerAlertJobDefinition.TO_ADDRESSES, UxFieldTypes.STRING, true, false, true);
       addProperty(context, GROUP_EMAIL, IcCubeSchedulerAlertJobDefinition.SUBJECT, UxFieldTypes.STRING, true, false, true);
       // Both mail bodies use the TEXT type with a preview editor configured with 3, unlike the
       // single-line STRING fields around them.
       addProperty(context, GROUP_EMAIL, IcCubeSchedulerAlertJobDefinition.BODY, UxFieldTypes.TEXT, UxFieldEditorMeta.createForPreview(3), true, false, true);
       addProperty(context, GROUP_EMAIL, IcCubeSchedulerAlertJobDefinition.TO_ADDRESSES_ON_ERROR, UxFieldTypes.STRING, true, false, false);
       addProperty(context, GROUP_EMAIL, IcCubeSchedulerAlertJobDefinition.SUBJECT_ON_ERROR, UxFieldTypes.STRING, true, false, false);
       addProperty(context, GROUP_EMAIL, IcCubeSchedulerAlertJobDefinition.BODY_ON_ERROR, UxFieldTypes.TEXT, UxFieldEditorMeta.createForPreview(3), true, false, false);

       // The older PDF settings appear only when report viz is enabled. This check and the V8
       // check below are independent, so both groups, either one or neither may appear.
       if (context.isReportVizEnabled()) {
           addProperty(context, GROUP_PDF_DEPRECATED, IcCubeSchedulerAlertJobDefinition.WEB_REPORT_VERSION, UxFieldTypes.STRING, true, false, false);
           addProperty(context, GROUP_PDF_DEPRECATED, IcCubeSchedulerAlertJobDefinition.REPORT_PDF, UxFieldTypes.STRING, true, false, false);
           addProperty(context, GROUP_PDF_DEPRECATED, IcCubeSchedulerAlertJobDefinition.REPORT_PDF_TIMEOUT, UxFieldTypes.INTEGER, true, false, false);
           addProperty(context, GROUP_PDF_DEPRECATED, IcCubeSchedulerAlertJobDefinition.PAGE_SIZE, UxFieldTypes.STRING, true, false, false);
           addProperty(context, GROUP_PDF_DEPRECATED, IcCubeSchedulerAlertJobDefinition.PAGE_ORIENTATION, UxFieldTypes.STRING, true, false, false);
           addProperty(context, GROUP_PDF_DEPRECATED, IcCubeSchedulerAlertJobDefinition.OPTION_JS, UxFieldTypes.STRING, true, false, false);
       }

       if(context.isReportV8Enabled()) {
           // The V8 report is picked through a dashboard file chooser limited to File nodes,
           // rather than typed as a plain string like the deprecated REPORT_PDF.
           addProperty(context, GROUP_ATTACHEMENT, IcCubeSchedulerAlertJobDefinition.V8_REPORT_PDF, UxFieldTypes.FILE, UxFileChooserQueryMeta.createActionForDashboard(context, UxFileChooserNodeType.File), true, true, false, false);
           addProperty(context, GROUP_ATTACHEMENT, IcCubeSchedulerAlertJobDefinition.V8_REPORT_PDF_TIMEOUT, UxFieldTypes.INTEGER, true, false, false);
           // value AlertAttachmentType
           addProperty(context, GROUP_ATTACHEMENT, IcCubeSchedulerAlertJobDefinition.ATTACHMENT_TYPE, UxFieldTypes.ENUM(babylon, AlertAttachmentType.class), true, false, false);
           // show if  attachment type==AlertAttachmentType.PDF
           addProperty(context, GROUP_ATTACHEMENT, IcCubeSchedulerAlertJobDefinition.V8_FILE_NAME, UxFieldTypes.STRING, IcCubeSchedulerAlertJobDefinition.ATTACHMENT_TYPE, AlertAttachmentType.PDF);


           // The print service may be null. In that case both page lists stay empty, yet the page
           // size and orientation fields are still registered, only with no choices to offer.
           final IcCubePrintService printService = context.getApplicationContext().getPrintService();
           List<String> pageSizeValues = new ArrayList<>();
           if(printService != null) {
               final IcCubePrintComponentConfiguration configuration = printService.getConfiguration();
               // The configuration may have no paper sizes. Then only the page-size list stays
               // empty, while orientation still receives its two values because it checks only for
               // the service.
               IcCubePaperSizes paperSizes = configuration.getPaperSizes();
               if (paperSizes != null) {
                   pageSizeValues.addAll(paperSizes.getNames());
               }
           }
           addProperty(context, GROUP_ATTACHEMENT, IcCubeSchedulerAlertJobDefinition.V8_PAGE_SIZE, UxFieldTypes.ENUMERABLE(babylon, String.class, pageSizeValues), IcCubeSchedulerAlertJobDefinition.ATTACHMENT_TYPE, AlertAttachmentType.PDF);

           List<String> pageOrientationValues = new ArrayList<>();
           if(printService != null) {
               // The orientation values are fixed strings added only when a print service exists,
               // so orientation choices appear only when printing is configured.
               pageOrientationValues.add("Portrait");
               pageOrientationValues.add("Landscape");
           }
           addProperty(context, GROUP_ATTACHEMENT, IcCubeSchedulerAlertJobDefinition.V8_PAGE_ORIENTATION, UxFieldTypes.ENUMERABLE(babylon, String.class, pageOrientationValues), IcCubeSchedulerAlertJobDefinition.ATTACHMENT_TYPE, AlertAttachmentType.PDF);


           // show if  attachment type==AlertAttachmentType.WIDGET
           addProperty(context, GROUP_ATTACHEMENT, IcCubeSchedulerAlertJobDefinition.V8_REPORT_WIDGET_FILE_NAME, UxFieldTypes.STRING, IcCubeSchedulerAlertJobDefinition.ATTACHMENT_TYPE, AlertAttachmentType.WIDGET);
           // show if  attachment type==AlertAttachmentType.WIDGET
           addProperty(context, GROUP_ATTACHEMENT, IcCubeSchedulerAlertJobDefinition.V8_REPORT_WIDGET, UxFieldTypes.STRING, IcCubeSchedulerAlertJobDefinition.ATTACHMENT_TYPE, AlertAttachmentType.WIDGET);
           // show if  attachment type==AlertAttachmentType.WIDGET
           List<String> widgetExportTypeValues = Arrays.asList("XLSX", "CSV");
           // Widget export offers a fixed list of XLSX and CSV that does not depend on the print
           // service.
           addProperty(context, GROUP_ATTACHEMENT, IcCubeSchedulerAlertJobDefinition.V8_REPORT_WIDGET_EXPORT_TYPE, UxFieldTypes.ENUMERABLE(babylon, String.class, widgetExportTypeValues), IcCubeSchedulerAlertJobDefinition.ATTACHMENT_TYPE, AlertAttachmentType.WIDGET);
       }
   }
}
