/*
 * Writes an Excel workbook and a schema over it into the cubes directory of a TestServer, loads
 * the schema through the schema manager, and checks the JSON answers of GetMeasures,
 * GetReportingMetaInfo and ParseMdx. Each request goes through a new GVI processor as admin. The
 * helpers reduce an answer to rows of "|"-joined cell values or to lists of names. A last test
 * checks that schemas whose columns or data sources do not match are refused and leave only Shop
 * loaded.
 */
package rallemex.iccube.server.request.processor.gvi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rallemex.iccube.server.request.processor.gvi.IcCubeGviRequestProcessorTest.assertError;
import static rallemex.iccube.server.request.processor.gvi.IcCubeGviRequestProcessorTest.json;

import rallemex.common.exception.CdException;
import rallemex.iccube.TestServer;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.olap.schema.OlapSchemaManager;
import rallemex.iccube.server.gvi.request.common.GviResponse;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads a schema of an Excel workbook through the engine's schema manager and sends the GVI
 * requests that read it: measures, schema info and parse MDX.
 */
class GviSchemaQueriesTest
{
	/**
	 * %1$s takes the locale for both translations. Shelf and the Stock group have no link, and
	 * "Net [EUR]" doubles its closing bracket inside unique names.
	 */
	static final String SCHEMA = """
			<schema name='Shop'>
			  <excelDS name='xls'><excelFileName>shop.xlsx</excelFileName></excelDS>
			  <translation locale='%1$s' uniqueName='[Sales].[Stock]' caption='Inventory'/>
			  <translation locale='%1$s' uniqueName='[Measures].[Amount]' caption='Amount ($)' description='Sold'/>
			  <cube name='Sales'>
			    <dimension name='Product' dataSource='xls' table='Products'>
			      <hierarchy name='Product'><level name='Category' column='Category'/><level name='Product' column='Product'/></hierarchy>
			      <hierarchy name='Flat' hasAll='false'><level name='Product' column='Product'/></hierarchy>
			    </dimension>
			    <dimension name='Shelf' dataSource='xls' table='Products'><hierarchy name='Shelf'><level name='Shelf' column='Category'/></hierarchy></dimension>
			    <measureGroup name='Stock' dataSource='xls' table='Stock'><measure name='Units' column='Units' aggregation='COUNT'/></measureGroup>
			    <measureGroup name='Sales' dataSource='xls' table='Sales'>
			      <link dimension='Product' column='Product'/>
			      <measure name='Amount' column='Amount'/><measure name='Net [EUR]' column='Amount' aggregation='MIN'/>
			    </measureGroup>
			  </cube>
			</schema>""";

	@TempDir
	File data;
	TestServer server;
	OlapSchemaManager schemas;

	@BeforeEach
	void setUp() throws Exception
	{
		server = new TestServer(data);
		schemas = server.engine.getOlapEngineComponent().getSchemaManager();
		// The workbook and the schema file both go to the cubes directory, where excelFileName
		// shop.xlsx and the schema name are resolved.
		Path cubes = data.toPath().resolve(OlapDirectories.CUBES);
		try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(cubes.resolve("shop.xlsx")))
		{
			// Apple appears under both Fruit and Veg. That gives 4 products under 2 categories in
			// [Product].[Product], but only 3 distinct members in Flat.
			sheet(workbook, "Products", "Category", "Product", "Fruit", "Apple", "Fruit", "Pear", "Veg", "Leek", "Veg", "Apple");
			sheet(workbook, "Sales", "Product", "Amount", "Apple", 2.5);
			sheet(workbook, "Stock", "Product", "Units", "Pear", 3);
			workbook.write(out);
		}
		// The translations use the JVM's default locale, so the captions "Inventory" and "Amount
		// ($)" show up in the answers below.
		Files.writeString(cubes.resolve("shop.icc-schema"), SCHEMA.formatted(Locale.getDefault()));
		schemas.load(server.runtime(), "shop.icc-schema");
	}

	/** A sheet of two columns: their names, then the values row by row. */
	static void sheet(Workbook workbook, String name, Object... cells)
	{
		// Cells alternate between column 0 and column 1. An even index creates row i / 2 and the
		// next index fills it. For example, "Category", "Product", "Fruit", "Apple" gives row 0 as
		// Category|Product and row 1 as Fruit|Apple. Numbers are stored as doubles; anything else
		// is cast to String.
		var sheet = workbook.createSheet(name);
		for (int i = 0; i < cells.length; i++)
		{
			Row row = i % 2 == 0 ? sheet.createRow(i / 2) : sheet.getRow(i / 2);
			if (cells[i] instanceof Number number)
				row.createCell(i % 2).setCellValue(number.doubleValue());
			else
				row.createCell(i % 2).setCellValue((String) cells[i]);
		}
	}

	GviResponse send(String name, String... keyValues)
	{
		// A new processor for each request, logged in as admin.
		return IcCubeGviRequestProcessor.create().process(server.gvi("admin", "administrator", name, keyValues));
	}

	/** The rows of the table of an "ok" response, their cells' values joined by "|". */
	static List<String> rows(GviResponse response)
	{
		JsonObject json = json(response);
		// Any status other than "ok" fails with the whole JSON as the message.
		assertEquals("ok", json.get("status").getAsString(), json.toString());
		List<String> rows = new ArrayList<>();
		for (JsonElement row : json.getAsJsonObject("table").getAsJsonArray("rows"))
		{
			List<String> cells = new ArrayList<>();
			// Numeric cells come out through getAsString, for example -1.0 or 3.0.
			row.getAsJsonObject().getAsJsonArray("c").forEach(cell -> cells.add(cell.getAsJsonObject().get("v").getAsString()));
			rows.add(String.join("|", cells));
		}
		return rows;
	}

	static List<String> names(JsonElement array, String key)
	{
		List<String> names = new ArrayList<>();
		array.getAsJsonArray().forEach(element -> names.add(element.getAsJsonObject().get(key).getAsString()));
		return names;
	}

	@Test
	void getMeasuresAnswersEachMeasureGroupThenItsMeasures()
	{
		// Each group comes first, then its measures. Sales comes before Stock even though Stock is
		// declared first, and Stock shows its translated caption "Inventory".
		assertEquals(List.of("Sales|Sales|Sales|-1.0|MEASURE_GROUP", "Amount ($)|Amount|[Measures].[Amount]|0.0|MEASURE",
				"Net [EUR]|Net [EUR]|[Measures].[Net [EUR]]]|0.0|MEASURE", "Inventory|Stock|Stock|-1.0|MEASURE_GROUP", "Units|Units|[Measures].[Units]|3.0|MEASURE"), rows(send("GetMeasures", "schema", "Shop", "cube", "Sales")));
		// An unknown cube still answers "ok", with no rows.
		assertEquals(List.of(), rows(send("GetMeasures", "schema", "Shop", "cube", "Nope")));
		assertError("invalid_request", "The schema [Nope] is not loaded", send("GetMeasures", "schema", "Nope", "cube", "Sales"));
	}

	@Test
	void reportingMetaInfoAnswersTheSchemaInfo()
	{
		// The meta info is JSON text in the first cell of the first row. Splitting on "|" recovers
		// that cell.
		JsonObject meta = JsonParser.parseString(rows(send("GetReportingMetaInfo", "schema", "Shop")).get(0).split("\\|")[0]).getAsJsonObject();
		assertEquals("[{\"uniqueName\":\"Shop\",\"name\":\"Shop\"}]", meta.get("schemasInfo").toString());
		assertEquals("xls:excel", meta.getAsJsonObject("schemaInfo").getAsJsonArray("dataSources").get(0).getAsJsonObject().get("name").getAsString() + ":"
				+ meta.getAsJsonObject("schemaInfo").getAsJsonArray("dataSources").get(0).getAsJsonObject().getAsJsonObject("meta").get("type").getAsString());

		// The second call also passes a version parameter.
		JsonObject info = JsonParser.parseString(rows(send("GetReportingMetaInfo", "schema", "Shop", "version", "8.4.6")).get(0).split("\\|")[0]).getAsJsonObject()
				.getAsJsonObject("schemaInfo");
		JsonObject cube = info.getAsJsonArray("cubes").get(0).getAsJsonObject();
		assertEquals("Sales", cube.get("name").getAsString());
		// Shelf indexes no measure group: left out.
		assertEquals(List.of("Product"), names(cube.get("dimensions"), "name"));
		JsonObject product = cube.getAsJsonArray("dimensions").get(0).getAsJsonObject();
		// rowCount 4 is the four Products rows. Only Sales links Product.
		assertEquals("4|[\"Sales\"]", product.get("rowCount") + "|" + product.get("measureGroupNames"));
		List<String> hierarchies = new ArrayList<>();
		for (JsonElement hierarchy : product.getAsJsonArray("hierarchies"))
		{
			JsonObject h = hierarchy.getAsJsonObject();
			List<String> levels = new ArrayList<>();
			h.getAsJsonArray("levels").forEach(l -> levels.add(l.getAsJsonObject().get("uniqueName").getAsString() + ":" + l.getAsJsonObject().get("membersCount")));
			hierarchies.add(h.get("uniqueName").getAsString() + " " + h.get("base") + " " + h.get("allMember") + " " + h.get("membersCount") + " " + levels);
		}
		// The Product hierarchy has 1 All + 2 categories + 4 products = 7 members. Flat has
		// hasAll='false', so its allMember is null and it has 3 members.
		assertEquals(List.of("[Product].[Product] true {\"uniqueName\":\"[Product].[Product].[All]\"} 7 [[Product].[Product].[(All)]:1, [Product].[Product].[Category]:2, [Product].[Product].[Product]:4]",
				"[Product].[Flat] false null 3 [[Product].[Flat].[Product]:3]"), hierarchies);
		JsonObject amount = cube.getAsJsonArray("measures").get(1).getAsJsonObject();
		// Here the measures follow the declaration order, Units first, so Amount is at index 1.
		assertEquals(List.of("Units", "Amount", "Net [EUR]"), names(cube.get("measures"), "name"));
		// Amount sets no aggregation and reports SUM. Its caption and description come from the
		// translation.
		assertEquals("numeric|SUM|Amount ($)|Sold|Sales", amount.get("dataType").getAsString() + "|" + amount.get("aggregationType").getAsString() + "|"
				+ amount.get("caption").getAsString() + "|" + amount.get("description").getAsString() + "|" + amount.get("measureGroupName").getAsString());
	}

	JsonObject parse(String mdx)
	{
		// The parse result sits under table.payload of the raw response, and rows() is not used on
		// it.
		String text = new String(send("ParseMdx", "schema", "Shop", "cube", "Sales", "mdx", mdx, "mdxVersion", "2").getContent(), StandardCharsets.UTF_8);
		return JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("table").getAsJsonObject("payload");
	}

	@Test
	void parseMdxAnswersTheMeasuresTheStatementNames()
	{
		// The statement mixes a calculated member, a named set, a sub-select, a slicer with IIf
		// and CASE, both comment styles and cell properties.
		JsonObject result = parse("""
				WITH MEMBER [Measures].[Avg] AS [Measures].[amount] / Count([Product].[Flat].Members), FORMAT_STRING = '#,##0.00'
				  SET [Top] AS TopCount(Existing [Product].[Product].[Product].Members, 2, -[Measures].[Units] * 1.5e0)
				SELECT NON EMPTY {[Measures].[Avg], [Measures].[Net [EUR]]]} ON COLUMNS, [Top] DIMENSION PROPERTIES [Product].[Product].[Category] ON AXIS(1)
				FROM (SELECT {[Product].[Product].&[Fruit].&[Apple]} ON 0 FROM [Sales]) /* sub-select */
				WHERE (IIf([Measures].[Nope] IS NULL AND NOT 1 <> 2, "it""s", 'x'), CASE WHEN 1 >= 0 THEN [Product].[Flat].[Pear] END) -- slicer
				CELL PROPERTIES VALUE, FORMATTED_VALUE""");
		// Measures are listed in the order they first appear, under their schema names ([amount]
		// becomes Amount). The calculated Avg and the unknown Nope are left out.
		assertEquals("{\"version\":2,\"schemaName\":\"Shop\",\"cubeName\":\"Sales\",\"parseError\":false,\"measures\":[\"Amount\",\"Units\",\"Net [EUR]\"],\"cube\":\"Sales\"}",
				result.toString());

		// Each broken statement is answered with parseError true, not with a failure: an unclosed
		// bracket, an unclosed brace, a missing cube, axis 0 given twice, an empty slicer, a stray
		// character, and an empty WITH.
		for (String broken : List.of("SELECT [Measures].[Amount ON 0 FROM [Sales]", "SELECT {[Measures].[Amount] ON 0 FROM [Sales]", "SELECT [Measures].[Amount] ON 0 FROM",
				"SELECT [Measures].[Amount] ON 0, {} ON COLUMNS FROM [Sales]", "SELECT FROM [Sales] WHERE", "SELECT FROM [Sales] #", "WITH SELECT FROM [Sales]"))
			assertTrue(parse(broken).get("parseError").getAsBoolean(), broken);
	}

	@Test
	void aSchemaThatDoesNotMatchItsDataIsNotLoaded() throws Exception
	{
		Path file = data.toPath().resolve("cubes/bad.icc-schema");
		// The Stock group now points at a column that the sheet lacks, so loading fails with a
		// message naming the table and the column.
		Files.writeString(file, SCHEMA.formatted("en").replace("Shop", "Bad").replace("column='Units'", "column='Nope'"));
		assertEquals("[schema] cannot load the schema [Bad]: the table [Stock] has no column [Nope]", assertThrows(CdException.class, () -> schemas.load(server.runtime(), "bad.icc-schema")).getMessage());
		// Here the Stock group names a data source that the schema does not declare.
		Files.writeString(file, SCHEMA.formatted("en").replace("Shop", "Bad").replace("dataSource='xls' table='Stock'", "dataSource='csv' table='Stock'"));
		assertTrue(assertThrows(CdException.class, () -> schemas.load(server.runtime(), "bad.icc-schema")).getMessage().endsWith("[Stock] unknown data source [csv]"));
		// Neither failed load stays registered: only Shop is loaded.
		assertEquals(List.of("Shop"), List.copyOf(server.engine.getOlapEngineComponent().getLoadedSchemas().keySet()));
	}
}
