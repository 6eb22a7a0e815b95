package rallemex.iccube.server.gvi.request.parseMdx;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.schema.OlapSchema;

/**
 * An MDX statement parsed against a cube of a loaded schema: the measures it uses and its cube.
 */
public abstract class OlapParsedMdxQuery
{
	/**
	 * @throws UnsupportedOperationException always: this build has no MDX parser (it comes with
	 *                                       the loading of the schemas).
	 */
	public static GviParsedMdxResult getResult(OlapEngineRequestContext context, OlapSchema schema, String schemaName, OlapCube cube, String cubeName, String mdx,
			int mdxVersion)
	{
		throw new UnsupportedOperationException("parsing MDX needs the MDX parser, not in this build");
	}
}
