/*
 * Sends the alert UX requests (Alert, DeleteAlert, AlertModel) to the UX processor on a test
 * server. The alert itself is stored through the server's own ALERTS scheduler. Replies are parsed
 * as JSON, and their property models are flattened into one line of text by sheet, so a whole
 * model can be compared as a string. A deletion is checked both in the scheduler and on disk.
 */
package rallemex.iccube.ux.admin.queries.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.iccube.TestServer;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.request.status.IcCubeRequestStatus;
import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerAlertJobDefinition;
import rallemex.iccube.server.scheduler.runtime.IcCubeScheduler;
import rallemex.iccube.server.scheduler.runtime.IcCubeSchedulerKind;
import rallemex.iccube.ux.processor.UxRequestProcessor;
import rallemex.iccube.ux.processor.UxServerRequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The alert requests, sent to the processor as the engine creates it, on the ALERTS scheduler it
 * creates.
 */
class UxAlertQueryTest
{
    @TempDir
    File data;
    TestServer server;
    IcCubeScheduler scheduler;
    OlapRuntimeContext runtime;
    UxRequestProcessor processor = UxRequestProcessor.create();

    @BeforeEach
    void setUp() throws Exception
    {
        server = new TestServer(data);
        // The scheduler comes from the server application, so requests sent through the processor
        // see the alerts saved here.
        scheduler = server.app.getScheduler(IcCubeSchedulerKind.ALERTS);
        runtime = server.runtime();
    }

    JsonObject send(String name, String uuid)
    {
        // A null uuid sends no parameters at all, which is how the model request and the
        // missing-uuid case are built.
        return JsonParser.parseString(processor.process(server.ux(), new UxServerRequestParams(name, uuid == null ? Map.of() : Map.of("uuid", uuid))))
            .getAsJsonObject();
    }

    /** "Group:field=value,...;..." of a model (values left out when not asked), nested models as their own sheet. */
    static String sheet(JsonObject model, boolean values)
    {
        List<String> groups = new ArrayList<String>();
        for (JsonElement group : model.getAsJsonArray("groups"))
        {
            List<String> fields = new ArrayList<String>();
            for (JsonElement field : group.getAsJsonObject().getAsJsonArray("fields"))
            {
                JsonElement value = field.getAsJsonObject().get("value");
                // A field shows only its name when its value is JSON null or when values is false;
                // an object value is flattened recursively, always with values, inside
                // parentheses, e.g. trigger=(Trigger:type=cron,...).
                fields.add(field.getAsJsonObject().get("name").getAsString() + (value.isJsonNull() || !values ? ""
                    : "=" + (value.isJsonObject() ? "(" + sheet(value.getAsJsonObject(), true) + ")" : value.getAsString())));
            }
            // Each group becomes "Caption:field,field", and groups are joined with ';'.
            groups.add(group.getAsJsonObject().get("caption").getAsString() + ":" + String.join(",", fields));
        }
        return String.join(";", groups);
    }

    static List<String> actions(JsonObject useCase)
    {
        List<String> names = new ArrayList<String>();
        for (JsonElement action : useCase.getAsJsonArray("actions"))
            names.add(action.getAsJsonObject().get("name").getAsString());
        return names;
    }

    @Test
    void alertAnswersItsModelStatusAndUseCaseThenIsDeleted() throws Exception
    {
        IcCubeSchedulerAlertJobDefinition alert = new IcCubeSchedulerAlertJobDefinition();
        alert.read(new JsonReader("{\"uuid\":\"a1\",\"schemaName\":\"Sales\",\"alertName\":\"Limit\",\"alertStatement\":\"SELECT\",\"toAddresses\":\"a@b.com\","
            + "\"subject\":\"S\",\"body\":\"B\",\"trigger\":{\"type\":\"cron\",\"cronExpression\":\"0 0 8 * * ?\"}}"));
        // Revision 0 is passed for a new alert, and the stored model then reports revNumber 1.
        scheduler.saveJobDefinitionX(runtime, "admin", 0, alert);
        // The request status r1 must be registered and linked to the job so that scheduledInfo can
        // report it as latestRequestUUID.
        server.app.getRequestStatusManager().register(new IcCubeRequestStatus("r1"));
        scheduler.getScheduledJob(runtime, "a1").setLatestRequestUUID("r1");

        JsonObject reply = send("Alert", "a1");
        assertEquals("SUCCESS", reply.get("kind").getAsString(), reply.toString());
        JsonObject model = reply.getAsJsonObject("payload").getAsJsonObject("model");
        assertEquals(1, model.get("revNumber").getAsInt());
        // Only the start of the sheet is compared; the remaining groups are not checked here.
        assertTrue(sheet(model, true).startsWith("General:uuid=a1,alertName=Limit,description,scheduledInfo=(Schedule:status=SCHEDULED,latestRequestUUID=r1),"
            + "enabled=true,continueOnError=false;Trigger:trigger=(Trigger:type=cron,cronExpression=0 0 8 * * ?);MDX:roleName,locale,schemaName=Sales,"),
            sheet(model, true));
        JsonObject useCase = reply.getAsJsonObject("useCase");
        assertEquals("Limit", useCase.getAsJsonArray("titles").get(0).getAsJsonObject().get("title").getAsString());
        // The actions offered for a known alert are Cron, Request and DeleteAlert, in that order.
        assertEquals(List.of("Cron", "Request", "DeleteAlert"), actions(useCase));

        assertEquals("ACTION_SUCCESS", send("DeleteAlert", "a1").get("kind").getAsString());
        // The delete removes both the scheduler entry and the XML file.
        assertNull(scheduler.getScheduleJobDefinition(runtime, "a1"));
        assertFalse(new File(data, "scheduler/alerts/a1.xml").exists());
    }

    @Test
    void unknownAlertAndRefusedDelete()
    {
        JsonObject reply = send("Alert", "nope");
        // An unknown uuid answers an ERROR reply whose message is the uuid itself.
        assertEquals("ERROR:ALERT_UNKNOWN:nope", reply.get("kind").getAsString() + ":" + reply.getAsJsonObject("payload").get("code").getAsString()
            + ":" + reply.getAsJsonObject("payload").get("message").getAsString());
        assertEquals("nope", reply.getAsJsonObject("useCase").getAsJsonArray("titles").get(0).getAsJsonObject().get("title").getAsString());
        // The use case of an unknown alert still offers Cron and DeleteAlert, but not Request.
        assertEquals(List.of("Cron", "DeleteAlert"), actions(reply.getAsJsonObject("useCase")));
        // A missing uuid is reported with the same ALERT_UNKNOWN code.
        assertEquals("ALERT_UNKNOWN", send("Alert", null).getAsJsonObject("payload").get("code").getAsString());

        reply = send("DeleteAlert", "nope");
        // A failed delete is answered as validation errors rather than as an ERROR reply.
        assertEquals("VALIDATION_ERRORS", reply.get("kind").getAsString());
        JsonObject error = reply.getAsJsonObject("payload").getAsJsonArray("errors").get(0).getAsJsonObject();
        assertEquals("DELETE_ERROR: The job could not be deleted: Unknown job: nope", error.get("code").getAsString() + ": " + error.get("message").getAsString());
    }

    @Test
    void propertySheetListsTheAlertPropertiesByGroup()
    {
        // Without a uuid the model request returns the empty property sheet, so only the field
        // names are compared.
        JsonObject payload = send("AlertModel", null).getAsJsonObject("payload");
        assertEquals("General:uuid,alertName,description,scheduledInfo,enabled,continueOnError;Trigger:trigger;"
                + "MDX:roleName,locale,schemaName,alertCubeName,alertStatement;E-Mail:toAddresses,subject,body,toAddressesOnError,subjectOnError,bodyOnError;"
                + "PDF (deprecated):webReportVersion,reportPdf,reportPdfTimeout,pageSize,pageOrientation,optionJS;"
                + "Attachment:v8reportPdf,v8reportPdfTimeout,attachmentType,v8fileName,v8pageSize,v8pageOrientation,v8reportWidgetFileName,"
                + "v8reportWidget,v8reportWidgetExportType",
            sheet(payload.getAsJsonObject("model"), false));
        // The model reply names SaveAlert as the action that submits the sheet.
        assertEquals("SaveAlert", payload.getAsJsonObject("action").get("name").getAsString());
    }
}
