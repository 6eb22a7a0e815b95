package rallemex.iccube.server.gvi.request.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.version.CdVersion;
import rallemex.iccube.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.iccube.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.iccube.gwt.server.requesthandler.reporting.OlapReportRepositoryRequestContext;
import rallemex.iccube.server.gvi.request.common.errors.GviException;
import rallemex.iccube.server.request.request.common.IcCubeServerRequestContext;

import org.jetbrains.annotations.Nullable;

/**
 * A GVI query: made from a request's parameters by the request parser, run by the request
 * processor, it answers a data table, JSON or a file.
 */
public abstract class GviQuery
{
	protected static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();

	protected final DataSourceParameters dsParameters;
	private final String id;

	/**
	 * The version of the client (null when it tells none).
	 */
	@Nullable
	protected CdVersion version;

	protected GviQuery(DataSourceParameters dsParameters, String id)
	{
		this.dsParameters = dsParameters;
		this.id = id;
	}

	public DataSourceParameters getDataSourceParameters()
	{
		return dsParameters;
	}

	public String getId()
	{
		return id;
	}

	public void setVersion(@Nullable CdVersion version)
	{
		this.version = version;
	}

	/**
	 * The schema the query reads or writes; null when none.
	 */
	@Nullable
	public String getSchema()
	{
		return null;
	}

	public boolean isSchemaWrite()
	{
		return false;
	}

	public abstract String getUserFriendlyTypeName();

	public boolean isForMdxConsole()
	{
		return false;
	}

	public GviQueryKind getKind()
	{
		return GviQueryKind.OTHER;
	}

	public abstract GviResponse execute(GviQueryContext queryContext) throws GviException;

	protected IOlapDocsRequestContext createRepositoryContext(GviQueryContext queryContext)
	{
		final IcCubeServerRequestContext serverRequestContext = queryContext.getIcCubeServerRequestContext();

		return new OlapReportRepositoryRequestContext(serverRequestContext, version, null);
	}

	protected OlapDocsRepository getDocsRepository(GviQueryContext queryContext)
	{
		final IcCubeServerRequestContext serverRequestContext = queryContext.getIcCubeServerRequestContext();

		return serverRequestContext.getApplicationContext().getDocsRepository(queryContext.asRuntimeContext());
	}

	/**
	 * A JSON key: the name as a JSON string.
	 */
	public static String key(String name)
	{
		return str(name);
	}

	/**
	 * A JSON string (null for a null value).
	 */
	public static String str(@Nullable String value)
	{
		return JSON.toJson(value);
	}
}
