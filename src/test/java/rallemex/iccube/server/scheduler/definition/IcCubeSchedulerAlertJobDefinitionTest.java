/*
 * Checks the alert job definition through every form it is stored or sent in: XML read by an
 * ALERTS scheduler on a temporary data directory, JSON produced by write, and JSON parsed by read.
 * Round trips must give back identical JSON, and invalid definitions, stale revisions and blank
 * users must be refused before anything reaches disk.
 */
package rallemex.iccube.server.scheduler.definition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.runtime.OlapIdeaRuntime;
import rallemex.iccube.server.scheduler.definition.trigger.IcCubeSchedulerCronTriggerDefinition;
import rallemex.iccube.server.scheduler.definition.trigger.IcCubeSchedulerTriggerDefinition;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionErrorCode;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionErrorException;
import rallemex.iccube.server.scheduler.runtime.IcCubeScheduler;
import rallemex.iccube.server.scheduler.runtime.IcCubeSchedulerKind;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Alert definitions stored by the ALERTS scheduler (XML files) and sent as JSON.
 */
class IcCubeSchedulerAlertJobDefinitionTest
{
    /**
     * An alert stored on disk as XML; the reads below expect the widget attachment, the fr_CH
     * locale and two parsed recipients, one of them in "Name <address>" form with its angle
     * brackets escaped for XML.
     */
    static final String XML = "<alert><uuid>a1</uuid><enabled>false</enabled>"
        + "<onDataChangedTrigger><period>2</period><periodUnit>DAYS</periodUnit></onDataChangedTrigger>"
        + "<locale>fr_CH</locale><schemaName>Sales</schemaName><alertName>Limit</alertName><alertStatement>SELECT</alertStatement>"
        + "<toAddresses>a@b.com, John &lt;j@x.org&gt;</toAddresses><subject>S</subject><body>B</body>"
        + "<v8reportPdf>/d.icc-dashboard</v8reportPdf><v8reportWidget>w1</v8reportWidget></alert>";

    @TempDir
    File data;

    IcCubeScheduler scheduler()
    {
        // A fresh scheduler is built on every call, so the reread after a save goes through an
        // instance that did not perform the save.
        return new IcCubeScheduler(IcCubeSchedulerKind.ALERTS, new OlapDirectories(new OlapIdeaRuntime().getVfs(), data));
    }

    static String json(IcCubeSchedulerAlertJobDefinition alert)
    {
        // write emits only the members, so the braces are added around it here to form one JSON
        // object.
        JsonWriter writer = new JsonWriter().write("{");
        alert.write(writer);
        return writer.write("}").toString();
    }

    static IcCubeSchedulerAlertJobDefinition fromJson(String json)
    {
        IcCubeSchedulerAlertJobDefinition alert = new IcCubeSchedulerAlertJobDefinition();
        alert.read(new JsonReader(json));
        return alert;
    }

    @Test
    void alertSurvivesXmlAndJsonRoundTrips() throws Exception
    {
        // The scheduler reads alert XML files from scheduler/alerts/<uuid>.xml under the data
        // directory.
        File dir = new File(data, "scheduler/alerts");
        assertTrue(dir.mkdirs());
        Files.writeString(new File(dir, "a1.xml").toPath(), XML);
        IcCubeSchedulerAlertJobDefinition alert = (IcCubeSchedulerAlertJobDefinition) scheduler().getScheduleJobDefinition(null, "a1");
        assertEquals(AlertAttachmentType.WIDGET, alert.getAttachmentType());
        assertEquals(Locale.of("fr", "CH"), alert.getLocale());
        assertEquals(2, alert.getParsedToAddresses().length);
        // A disabled alert is logged with a "(disabled)" prefix followed by two spaces.
        assertEquals("(disabled)  schema:Sales alert:Limit", alert.getInfoForLogging());
        String json = json(alert);
        // The onDataChanged XML element becomes a trigger object whose type is "onDataChanged".
        assertTrue(json.contains("\"trigger\":{\"type\":\"onDataChanged\",\"period\":2,\"periodUnit\":\"DAYS\"}"), json);

        // A null expected revision lets the save go ahead without a revision check.
        scheduler().saveJobDefinitionX(null, "admin", null, alert);
        IcCubeSchedulerAlertJobDefinition reread = (IcCubeSchedulerAlertJobDefinition) scheduler().getScheduleJobDefinition(null, "a1");
        // Writing the XML back and rereading it must give exactly the same JSON as the first read.
        assertEquals(json, json(reread));
        assertEquals("w1", reread.getV8ReportWidget());
        assertEquals(json, json(fromJson(json)));
    }

    @Test
    void defaultsOfAnAlertAndOfAnEmptyModel()
    {
        // A blank pageSize counts as missing, so the defaults apply: A4 and Portrait, and
        // lower-case "portrait" for the v8 orientation.
        IcCubeSchedulerAlertJobDefinition alert = fromJson("{\"schemaName\":\"Sales\",\"alertName\":\"Limit\",\"pageSize\":\" \"}");
        assertEquals("A4|Portrait|A4|portrait", alert.getPageSize() + "|" + alert.getPageOrientation() + "|" + alert.getV8PageSize() + "|"
            + alert.getV8PageOrientation());
        assertTrue(alert.getSubjectOnErrorX("x").endsWith("Alert Processing Error : Limit (Sales)"));
        assertTrue(alert.getBodyOnErrorX(null).startsWith("The processing of the alert has failed (the alert has been * disabled *)."));
        // When no error text is given, the body ends with "n/a".
        assertTrue(alert.getBodyOnErrorX(null).endsWith("Schema : Sales\nAlert  : Limit\nError  : n/a"));
        // An alert read from JSON without a trigger has none; only setupForEmptyModel supplies a
        // cron trigger.
        assertNull(alert.getTrigger());
        assertInstanceOf(IcCubeSchedulerCronTriggerDefinition.class, alert.setupForEmptyModel().getTrigger());
        assertEquals(List.of("cron", "onDataChanged"), alert.getTriggerDefinitions().stream()
            .map(t -> ((IcCubeSchedulerTriggerDefinition) t).getType()).toList());
    }

    @Test
    void badRecipientsMissingValuesStaleRevisionOrNoUserAreRefused()
    {
        // One recipient, bob, has no domain, and subject is missing; both problems are reported
        // together below.
        IcCubeSchedulerAlertJobDefinition alert = fromJson("{\"schemaName\":\"Sales\",\"alertName\":\"Limit\",\"alertStatement\":\"SELECT\","
            + "\"body\":\"B\",\"toAddresses\":\"a@b.com, bob\",\"trigger\":{\"type\":\"cron\",\"cronExpression\":\"0 0 8 * * ?\"}}");
        assertThrows(IcCubeSchedulerDefinitionErrorException.class, () -> scheduler().saveJobDefinitionX(null, "admin", null, alert));
        OlapBabylonService babylon = new OlapBabylonService(Locale.ENGLISH);
        assertEquals(List.of("A value is required: subject", "Invalid e-mail addresses: toAddresses: Missing final '@domain'"),
            alert.validate(new IcCubeSchedulerDefinition()).stream().map(e -> e.asMessage(babylon)).toList());
        // The refused save must not even create the alerts directory.
        assertFalse(new File(data, "scheduler/alerts").exists());
        // An expected revision of 3 for an alert never stored does not match, so the save is
        // refused as REVISION_CHANGED.
        assertEquals(IcCubeSchedulerDefinitionErrorCode.REVISION_CHANGED, assertThrows(IcCubeSchedulerDefinitionErrorException.class,
            () -> scheduler().saveJobDefinitionX(null, "admin", 3, alert)).getError().getCode());
        // A blank user name is refused before the uuid is looked up.
        assertEquals(IcCubeSchedulerDefinitionErrorCode.USER_MISSING, assertThrows(IcCubeSchedulerDefinitionErrorException.class,
            () -> scheduler().deleteJobDefinitionX(null, " ", null, "a1")).getError().getCode());
    }
}
