/*
 * Drives the GVI request processor end to end against a temporary data directory prepared by
 * TestServer. Each test sends a named request with key/value parameters through send, and then
 * unpacks the JSONP reply with json, cell or assertError. Theme files and role XML files are
 * written straight into the data directory beforehand, and the tests then check the replies and
 * the files left on disk. The server is rebuilt before every test, so files written in one test
 * never reach another.
 */
package rallemex.iccube.server.request.processor.gvi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import rallemex.iccube.TestServer;
import rallemex.iccube.server.gvi.request.common.GviResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sends GVI requests to the processor as the engine creates it, on a data directory with the docs
 * repository the engine creates.
 */
class IcCubeGviRequestProcessorTest
{
	/**
	 * JUnit gives each test a fresh empty directory here; setUp builds the server on it, so setUp
	 * must run before any helper below.
	 */
	@TempDir
	File data;
	TestServer server;
	/**
	 * One processor instance serves every request of a test; the per-request state comes only from
	 * the object that server.gvi builds.
	 */
	IcCubeGviRequestProcessor processor = IcCubeGviRequestProcessor.create();

	@BeforeEach
	void setUp() throws Exception
	{
		// The extra key/value pairs become server properties, and
		// reportingMetaInfoAnswersTheGeneralPart later expects them back as envInfo.
		server = new TestServer(data, "environment.name", "Production", "environment.color", "red");
	}

	GviResponse send(String user, String role, String name, String... keyValues) throws Exception
	{
		// The user and role chosen here decide the access rights checked in
		// appLocalEntityRightsOfTheRoleAreChecked.
		return processor.process(server.gvi(user, role, name, keyValues));
	}

	/** The JSON the response handler is called with. */
	static JsonObject json(GviResponse response)
	{
		// The content is JSONP text, for example google.visualization.Query.setResponse({...});,
		// which is checked and then stripped to its JSON argument.
		String text = new String(response.getContent(), StandardCharsets.UTF_8);
		assertTrue(text.startsWith("google.visualization.Query.setResponse(") && text.endsWith(");"), text);
		// The text between the first '(' and the final two characters is kept, so "f({"a":1});"
		// yields {"a":1}.
		JsonObject json = JsonParser.parseString(text.substring(text.indexOf('(') + 1, text.length() - 2)).getAsJsonObject();
		// Every reply is expected to echo request id 7, so the request built by server.gvi must
		// carry that id.
		assertEquals("7", json.get("reqId").getAsString());
		return json;
	}

	/** The text of the first cell of the table of an "ok" response. */
	String cell(GviResponse response)
	{
		JsonObject json = json(response);
		assertEquals("ok", json.get("status").getAsString(), json.toString());
		// Walks table.rows[0].c[0].v, which is the value of the first cell of the first row; the
		// entity and meta-info requests return their whole JSON answer as that one string.
		return json.getAsJsonObject("table").getAsJsonArray("rows").get(0).getAsJsonObject().getAsJsonArray("c").get(0).getAsJsonObject().get("v").getAsString();
	}

	/**
	 * Checks only the first entry of errors, and the detailed message only contains the fragment,
	 * so wording around it may change.
	 */
	static void assertError(String reason, String message, GviResponse response)
	{
		JsonObject json = json(response);
		assertEquals("error", json.get("status").getAsString(), json.toString());
		JsonObject error = json.getAsJsonArray("errors").get(0).getAsJsonObject();
		assertEquals(reason, error.get("reason").getAsString());
		assertTrue(error.get("detailed_message").getAsString().contains(message), error.toString());
	}

	Path theme(String path) throws Exception
	{
		// Themes are resolved under docs/applications/<path>.icc-theme, so "shared/sales/dark"
		// maps to docs/applications/shared/sales/dark.icc-theme.
		Path file = data.toPath().resolve("docs/applications/" + path + ".icc-theme");
		// Only the parent folders are created, never the file, so callers can also use the
		// returned path for read or exists checks.
		Files.createDirectories(file.getParent());
		return file;
	}

	void role(String name, String... applications) throws Exception
	{
		// applications is read as name/access pairs, for example ("reporting", "viewer"); an odd
		// count would fail at applications[i + 1].
		StringBuilder xml = new StringBuilder("<role name='" + name + "'><applications>");
		for (int i = 0; i < applications.length; i += 2)
			xml.append("<application name='").append(applications[i]).append("' access='").append(applications[i + 1]).append("'/>");
		Files.writeString(data.toPath().resolve("roles/" + name + ".xml"), xml.append("</applications></role>"));
	}

	@Test
	void exportReportAnswersTheReportAsAFileNamedAfterIt() throws Exception
	{
		GviResponse response = send("admin", "administrator", "ExportReport", "reportName", "Sales", "report", "{\"pages\":[]}");
		assertEquals("Sales.icc-report", response.getFileName());
		assertEquals("{\"pages\":[]}", new String(response.getContent(), StandardCharsets.UTF_8));
		// A blank report name falls back to the default file name instead of producing
		// ".icc-report".
		assertEquals("ic3-report.icc-report", send("admin", "administrator", "ExportReport", "reportName", " ", "report", "r").getFileName());
	}

	@Test
	void appLocalEntityGetCopyDeleteBySimplePathOrRawPath() throws Exception
	{
		Files.writeString(theme("shared/sales/dark"), "{\"color\":1}");

		// The path is given in "drive:/folder/name" form, and the reply wraps the stored theme
		// under "json".
		assertEquals("{\"json\":{\"color\":1}}", cell(send("admin", "administrator", "GetAppLocalEntity", "type", "theme", "path", "shared:/sales/dark")));
		// The same entity can be addressed as a JSON array of segments through the arr_-prefixed
		// parameters; the first segment names the drive.
		assertEquals("{}", cell(send("admin", "administrator", "CopyAppLocalEntity", "type", "theme", "arr_pathFrom", "[\"shared\",\"sales\",\"dark\"]",
				"arr_pathTo", "[\"myDrive\",\"dark2\"]")));
		// For the admin user, myDrive resolves to users/admin, which shows where a copy to a
		// personal drive lands.
		assertEquals("{\"color\":1}", Files.readString(theme("users/admin/dark2")));
		assertEquals("{}", cell(send("admin", "administrator", "DeleteAppLocalEntity", "type", "theme", "arr_path", "[\"shared\",\"sales\",\"dark\"]")));
		assertFalse(Files.exists(theme("shared/sales/dark")));

		assertError("invalid_request", "does not exist", send("admin", "administrator", "GetAppLocalEntity", "type", "theme", "path", "shared:/sales/dark"));
		// A path whose ".." segments climb above the themes root is refused instead of being read.
		assertError("invalid_request", "outside", send("admin", "administrator", "GetAppLocalEntity", "type", "theme", "path", "shared/../../../roles/x"));
	}

	@Test
	void appLocalEntityRightsOfTheRoleAreChecked() throws Exception
	{
		Files.writeString(theme("shared/dark"), "{}");
		Files.writeString(theme("users/bob/mine"), "{}");
		// Rights come from two applications: viewer access on the themes application allows reads
		// but no writes.
		role("viewer", "reporting", "viewer", "dashboardThemes", "viewer");
		role("themes", "reporting", "viewer", "dashboardThemes", "editor");
		// Without access to the reporting application, even editor access on themes is not enough
		// to read.
		role("none", "dashboardThemes", "editor");

		assertEquals("{\"json\":{}}", cell(send("john", "viewer", "GetAppLocalEntity", "type", "theme", "path", "shared:/dark")));
		assertError("access_denied", "may not write a Theme", send("john", "viewer", "DeleteAppLocalEntity", "type", "theme", "path", "shared:/dark"));
		assertError("access_denied", "may not read", send("john", "none", "GetAppLocalEntity", "type", "theme", "path", "shared:/dark"));
		// A copy checks read rights on the source, so it fails the same way as a plain get.
		assertError("access_denied", "may not read", send("john", "none", "CopyAppLocalEntity", "type", "theme", "pathFrom", "shared:/dark", "pathTo", "myDrive:/d"));
		// Editor access covers the shared drive and the user's own drive, but not another user's
		// folder under users:.
		assertError("access_denied", "another user", send("john", "themes", "DeleteAppLocalEntity", "type", "theme", "path", "users:/bob/mine"));
		// A ".." inside myDrive that leaves the user's own folder is reported as outside, not as
		// access denied.
		assertError("invalid_request", "outside", send("john", "themes", "DeleteAppLocalEntity", "type", "theme", "path", "myDrive:/../bob/mine"));
		// The owner can delete through myDrive:/, which resolves to the owner's folder
		// users/<name>.
		assertEquals("{}", cell(send("bob", "themes", "DeleteAppLocalEntity", "type", "theme", "path", "myDrive:/mine")));
	}

	@Test
	void reportingMetaInfoAnswersTheGeneralPart() throws Exception
	{
		JsonObject meta = JsonParser.parseString(cell(send("admin", "administrator", "GetReportingMetaInfo", "withoutSchemaInfo", "false"))).getAsJsonObject();

		assertEquals("{\"name\":\"Production\",\"color\":\"red\"}", meta.get("envInfo").toString());
		// The version text is split into its numbers: "8.4.6" gives major 8, minor 4 and patch 6.
		assertEquals("{\"raw\":\"8.4.6\",\"major\":8,\"minor\":4,\"patch\":6}", meta.get("versionInfo").toString());
		assertEquals("{\"url\":\"/olap/console/\"}", meta.get("consoleInfo").toString());
		assertEquals("{\"active\":false}", meta.get("aiInfo").toString());
		List<String> apps = new ArrayList<>();
		for (JsonElement app : meta.getAsJsonArray("appsInfo"))
			apps.add(app.getAsJsonObject().get("id").getAsString() + ":" + app.getAsJsonObject().get("caption").getAsString() + ":" + app.getAsJsonObject().get("enabled"));
		assertEquals(List.of("admin:Administration:true", "builder:Builder:true", "mdxConsole:MDX Console:true", "dashboards:Dashboards:true", "help:Help:true"), apps);
		JsonObject editor = meta.getAsJsonObject("editorInfo");
		assertEquals("shared:|myDrive:|users:", editor.getAsJsonObject("shared").get("path").getAsString() + "|" + editor.getAsJsonObject("myDrive").get("path").getAsString()
				+ "|" + editor.getAsJsonObject("users").get("path").getAsString());
		// Answering the meta info also creates the shared dashboards folder on disk.
		assertTrue(Files.isDirectory(data.toPath().resolve("docs/dashboards/shared")));
		JsonObject user = meta.getAsJsonObject("userInfo");
		assertEquals("admin|administrator|editor|writer", user.get("name").getAsString() + "|" + user.get("role").getAsString() + "|" + user.get("adminPerms").getAsString()
				+ "|" + user.get("mdxConsolePerms").getAsString());
		assertTrue(meta.getAsJsonArray("localesInfo").size() > 10);
		assertEquals(4, meta.getAsJsonArray("paperSizes").size());
		assertEquals("A4", meta.getAsJsonArray("paperRatios").get(0).getAsJsonObject().get("name").getAsString());
		assertFalse(meta.getAsJsonObject("appPerms").get("printServer").getAsBoolean());
		// No schema is loaded in the test server, so both lists are empty and no single schemaInfo
		// is sent.
		assertEquals("[]|[]", meta.get("schemasInfo") + "|" + meta.get("cubesInfo"));
		assertNull(meta.get("schemaInfo"));

		// This role has no entry for the administration application, so the first app, admin,
		// comes back disabled.
		role("viewer", "reporting", "viewer");
		JsonObject viewer = JsonParser.parseString(cell(send("john", "viewer", "GetReportingMetaInfo", "withoutSchemaInfo", "true"))).getAsJsonObject();
		assertFalse(viewer.getAsJsonArray("appsInfo").get(0).getAsJsonObject().get("enabled").getAsBoolean());
		// Only a role with administrator rights sees the users: drive in the editor info.
		assertNull(viewer.getAsJsonObject("editorInfo").get("users"));
		// withoutSchemaInfo true turns the schema list into JSON null rather than an empty array.
		assertTrue(viewer.get("schemasInfo").isJsonNull());
		// A client version 8.1.0 gets an empty userInfo object.
		assertEquals("{}", JsonParser.parseString(cell(send("admin", "administrator", "GetReportingMetaInfo", "version", "8.1.0"))).getAsJsonObject().get("userInfo").toString());
		JsonObject v8 = JsonParser.parseString(cell(send("admin", "administrator", "GetReportingMetaInfo", "version", "8.1.0", "withoutSchemaInfo", "true"))).getAsJsonObject();
		// The paper ratios do not depend on the client version.
		assertEquals(meta.get("paperRatios"), v8.get("paperRatios"));
	}

	@Test
	void unknownRequestMissingParameterAndMissingSchemaAnswerTheirErrors() throws Exception
	{
		assertError("invalid_request", "Unknown GVI request [Nope]", send("admin", "administrator", "Nope"));
		assertError("invalid_request", "Missing parameter [report]", send("admin", "administrator", "ExportReport"));
		assertError("invalid_request", "Unknown entity type [x]", send("admin", "administrator", "GetAppLocalEntity", "type", "x"));
		// Asking for a schema that is not loaded is an invalid request, not an empty answer.
		assertError("invalid_request", "The schema [Sales] is not loaded", send("admin", "administrator", "GetReportingMetaInfo", "schema", "Sales"));
	}
}
