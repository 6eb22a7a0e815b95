/*
 * Drives the UX request processor against a temporary data directory set up by TestServer,
 * focusing on the MDX query file tree and the MDX meta info. Query files are written as XML
 * properties holding schema and mdx, and then listed, read, created, renamed and deleted by
 * requests. Replies are checked through payload, which also asserts their kind. Each test rebuilds
 * the server, so files from one test never reach another.
 */
package rallemex.iccube.ux.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import rallemex.iccube.TestServer;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapJavaFunction;
import rallemex.iccube.plugin.function.OlapPluginUserJavaFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sends UX requests to the processor as the engine creates it, on a data directory set up as the
 * engine sets it up.
 */
class UxRequestProcessorTest
{
    /**
     * Every tree request names this tree id, and its root is the MDX queries folder of the data
     * directory.
     */
    static final String TREE = "ic3-mdx-queries";

    @TempDir
    File data;
    File queries;
    TestServer server;
    UxRequestProcessor processor = UxRequestProcessor.create();

    /** A plug-in's Java function, held by this (outer) class. */
    static class Fn implements OlapPluginUserJavaFunction
    {
    }

    @BeforeEach
    void setUp() throws Exception
    {
        server = new TestServer(data);
        // Query files live in this folder; save assumes it already exists, which the server setup
        // is expected to provide.
        queries = new File(data, OlapDirectories.MDX_QUERIES);
    }

    JsonObject send(String name, String... keyValues)
    {
        // The key/value pairs are turned into request parameters by TestServer.params.
        return JsonParser.parseString(processor.process(server.ux(), new UxServerRequestParams(name, TestServer.params(keyValues)))).getAsJsonObject();
    }

    static JsonObject payload(JsonObject reply, String kind)
    {
        assertEquals(kind, reply.get("kind").getAsString(), reply.toString());
        return reply.getAsJsonObject("payload");
    }

    static void assertError(String code, String message, JsonObject reply)
    {
        JsonObject error = payload(reply, "ERROR");
        assertEquals(code, error.get("code").getAsString());
        assertEquals(message, error.get("message").getAsString());
    }

    void save(String path, String schema, String mdx) throws Exception
    {
        Properties query = new Properties();
        query.setProperty("schema", schema);
        query.setProperty("mdx", mdx);
        try (OutputStream out = new FileOutputStream(new File(queries, path)))
        {
            // The file is written as an XML properties file holding the keys schema and mdx, which
            // MdxFileContent reads back.
            query.storeToXML(out, null);
        }
    }

    boolean performed(JsonObject reply, String path)
    {
        JsonObject action = payload(reply, "ACTION_SUCCESS");
        // A JSON null path is compared as null, because refused actions report no path.
        assertEquals(path, action.get("path").isJsonNull() ? null : action.get("path").getAsString());
        return action.get("performed").getAsBoolean();
    }

    @Test
    void unknownRequestOrMissingMandatoryParameterAnswersAnError()
    {
        assertError("QUERY_UNKNOWN", "NoSuchQuery", send("NoSuchQuery"));
        // MoveMdxFile without a directory parameter is refused and names the missing parameter.
        assertError("PARAM_MISSING", "directory", send("MoveMdxFile", "treeId", TREE, "oldName", "a", "newName", "b"));
    }

    @Test
    void mdxQueryFilesListReadCreateRenameDelete() throws Exception
    {
        assertTrue(new File(queries, "alpha").mkdir() && new File(queries, "Zeta").mkdir() && new File(queries, ".rev").mkdir());
        save("alpha/inner.icc-mdx", "Sales", "SELECT FROM [Sales]");
        save("beta.icc-mdx", "Sales", "SELECT");
        save("Apple.icc-mdx", "HR", "SELECT");
        assertTrue(new File(queries, "notes.txt").createNewFile());

        JsonObject tree = payload(send("MdxFiles", "treeId", TREE), "ACTION_SUCCESS");
        List<String> ids = new ArrayList<String>();
        for (JsonElement node : tree.getAsJsonArray("nodes"))
            ids.add(node.getAsJsonObject().get("id").getAsString() + ":" + node.getAsJsonObject().get("type").getAsString()
                + ":" + node.getAsJsonObject().get("children"));
        // Folders come before files, each group sorted without regard to case (alpha, Zeta, then
        // Apple, beta); ".rev" and the non-.icc-mdx file are left out, a folder with content
        // reports null children, and an empty folder or a file reports [].
        assertEquals(List.of("alpha:Folder:null", "Zeta:Folder:[]", "Apple.icc-mdx:File:[]", "beta.icc-mdx:File:[]"), ids);
        // Listing a node returns its children: alpha holds one file.
        assertEquals(1, payload(send("MdxFiles", "treeId", TREE, "nodeId", "alpha"), "ACTION_SUCCESS").getAsJsonArray("nodes").size());

        // The caption is the file name without its .icc-mdx extension.
        JsonObject content = payload(send("MdxFileContent", "path", "/alpha/inner.icc-mdx"), "ACTION_SUCCESS");
        assertEquals("inner|Sales|SELECT FROM [Sales]", content.get("caption").getAsString() + "|" + content.get("schema").getAsString()
            + "|" + content.get("mdx").getAsString());

        assertTrue(performed(send("CreateMdxFileDirectory", "treeId", TREE, "nodeId", "alpha", "name", "sub"), "alpha/sub"));
        // Creating a folder that already exists is not an error: performed is false and the path
        // is null.
        assertFalse(performed(send("CreateMdxFileDirectory", "treeId", TREE, "nodeId", "alpha", "name", "sub"), null));
        assertTrue(performed(send("MoveMdxFile", "treeId", TREE, "nodeId", "alpha", "oldName", "sub", "newName", "renamed",
            "directory", "true"), "alpha/renamed"));
        assertTrue(new File(queries, "alpha/renamed").isDirectory() && !new File(queries, "alpha/sub").exists());

        assertTrue(performed(send("DeleteMdxFile", "treeId", TREE, "nodeId", "beta.icc-mdx"), null));
        // A file without the .icc-mdx extension is not deleted.
        assertFalse(performed(send("DeleteMdxFile", "treeId", TREE, "nodeId", "notes.txt"), null));
        // A folder is deleted together with its content.
        assertTrue(performed(send("DeleteMdxFile", "treeId", TREE, "nodeId", "alpha"), null));
        assertFalse(new File(queries, "beta.icc-mdx").exists() || new File(queries, "alpha").exists());
    }

    @Test
    void mdxQueryFileErrorsAndRootDeleteRefused() throws Exception
    {
        save("q.icc-mdx", "Sales", "SELECT");
        assertError("PARAM_MISSING", "path", send("MdxFileContent"));
        assertError("FILE_UNKNOWN", "nope.icc-mdx", send("MdxFileContent", "path", "nope.icc-mdx"));
        // Without a node, and with "/", the delete targets the root, which is refused and leaves
        // q.icc-mdx in place.
        assertFalse(performed(send("DeleteMdxFile", "treeId", TREE), null));
        assertFalse(performed(send("DeleteMdxFile", "treeId", TREE, "nodeId", "/"), null));
        assertTrue(new File(queries, "q.icc-mdx").isFile());
        // A node that climbs out of the tree with ".." fails the whole query instead of returning
        // performed false.
        assertEquals("QUERY_FAILED", payload(send("DeleteMdxFile", "treeId", TREE, "nodeId", "../x"), "ERROR").get("code").getAsString());
    }

    @Test
    void mdxMetaInfoAnswersFunctionsCellPropertiesAndKeywords()
    {
        // Registering the function on the engine is enough for the meta info to list it.
        server.engine.getOlapEngineComponent().registerFunction(new OlapJavaFunction("MyFunc", new Fn()));
        JsonObject info = payload(send("ReportingMdxMetaInfo"), "SUCCESS");
        assertEquals("[\"MyFunc\"]", info.get("functions").toString());
        // The link key is the lower-cased function name, and the anchor is the simple name of the
        // outer class that holds Fn.
        assertEquals("server.mdx.Java%20Functions#UxRequestProcessorTest", info.getAsJsonObject("functionsLinks").get("myfunc").getAsString());
        // The 20 cell properties each map to the same documentation page.
        assertEquals(20, info.getAsJsonObject("cellProperties").size());
        assertEquals("server.mdx.Cell%20Properties", info.getAsJsonObject("cellProperties").get("value").getAsString());
        assertEquals("server.mdx.Where%20Clause", info.getAsJsonObject("customLinks").get("where").getAsString());
    }
}
