/*
 * Parses an MDX statement against one cube for the MDX console and returns the outcome as a JSON
 * document rather than a data table. doExecute loads the schema under a read lock, resolves the
 * cube through the caller's schema permissions and name context, and passes the parsing to
 * OlapParsedMdxQuery. The result is wrapped in Response and Payload, serialized with Gson and sent
 * as UTF-8 bytes.
 */
package rallemex.iccube.server.gvi.request.parseMdx;

import com.google.gson.Gson;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.StatusType;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapRequestNamesContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;
import rallemex.iccube.server.gvi.request.common.GviJsonResponse;
import rallemex.iccube.server.gvi.request.common.GviQueryContext;
import rallemex.iccube.server.gvi.request.common.GviQueryKind;
import rallemex.iccube.server.gvi.request.common.GviResponse;
import rallemex.iccube.server.gvi.request.common.GviSchemaOlapEngineQuery;
import rallemex.iccube.server.gvi.request.common.errors.GviException;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

public class GviParseMdxQuery extends GviSchemaOlapEngineQuery
{
	private final String schema;
	private final String cube;
	private final String mdx;
	private final int mdxVersion;

	public GviParseMdxQuery(DataSourceParameters dsParameters, String id, String schema, String cube, String mdx,
			int mdxVersion)
	{
		super(dsParameters, id, schema);

		this.schema = schema;
		this.cube = cube;
		this.mdx = mdx;
		this.mdxVersion = mdxVersion;
	}

	public boolean isMonitored()
	{
		return false;
	}

	@Override
	public boolean isForMdxConsole()
	{
		return true;
	}

	@Override
	public GviQueryKind getKind()
	{
		return GviQueryKind.OTHER;
	}

	public String getUserFriendlyTypeName()
	{
		return "GVI Parse MDX";
	}

	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws TypeMismatchException, GviException
	{
		OlapEngineRequestContext eContext = queryContext.getOlapEngineRequestContext();
		OlapSchema loadedSchema = getLoadedSchema(eContext, IcCubeSchemaAccessLockMode.READ);

		// This default result holds only the version and the schema and cube names. It is returned
		// when the schema is not loaded or the cube name does not resolve, so the caller still
		// gets an OK response with no parse details.
		GviParsedMdxResult result = new GviParsedMdxResult(mdxVersion, schema, cube);
		if (loadedSchema != null)
		{
			final IOlapSchemasPermission schemasPermissions = eContext.getSchemasPermissions();
			final IOlapSchemaPermission schemaPermissions = schemasPermissions.getSchemaPermissions(eContext, loadedSchema,
					true);
			OlapRequestNamesContext nameContext = eContext.getNameContext();
			OlapCube loadedCube = loadedSchema.lookupCubeByName(schemaPermissions, nameContext, cube);
			if (loadedCube != null)
				result = OlapParsedMdxQuery.getResult(eContext, loadedSchema, schema, loadedCube, cube, mdx, mdxVersion);
		}

		Response response = new Response(dsParameters, new Payload(result));
		Gson gson = new Gson();
		// Gson serializes the instance fields of Response, Payload and the result, including final
		// fields with initializers. Under Gson's default settings, null fields such as a missing
		// reqId are left out of the output.
		String json = gson.toJson(response);

		return new GviJsonResponse(dsParameters, json.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Envelope shaped like a data source response: a fixed version "1", the request id from the
	 * parameters, a lower-case OK status, and the payload under the "table" key.
	 */
	static class Response
	{
		final String version = "1";
		@Nullable
		final String reqId;
		final String status = StatusType.OK.lowerCaseString();
		final Payload table;

		Response(DataSourceParameters dsParams, Payload payload)
		{
			this.reqId = dsParams.getRequestId();
			this.table = payload;
		}
	}

	/**
	 * Inner wrapper that tags the content with ic3service "1" and holds the parse result under the
	 * "payload" key.
	 */
	static class Payload
	{
		final String ic3service = "1";
		final Object payload;

		Payload(Object payload)
		{
			this.payload = payload;
		}
	}
}
