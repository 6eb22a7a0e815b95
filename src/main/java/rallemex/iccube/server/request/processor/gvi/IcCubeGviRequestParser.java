/*
 * Turns a GVI server request into a GviQuery by looking up the request's query name among the
 * QueryParsers added earlier with register. The chosen parser receives the request id as a string.
 * After parsing, an optional version parameter is read as major.minor.patch and set on the query.
 * The static helpers read typed parameters for the parsers, and where the type calls for it they
 * turn a missing or malformed value into an INVALID_REQUEST GviException.
 */
package rallemex.iccube.server.request.processor.gvi;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.ReasonType;

import rallemex.common.version.CdVersion;
import rallemex.iccube.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.iccube.server.gvi.request.common.GviQuery;
import rallemex.iccube.server.gvi.request.common.errors.GviException;
import rallemex.iccube.server.request.request.gvi.IcCubeGviServerRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the query of a GVI request: the parser registered under the request's name reads the
 * request's parameters. Every request may tell the client's version ("version", e.g. "8.4.6").
 */
public class IcCubeGviRequestParser
{
	/**
	 * Makes a query from the request's parameters.
	 */
	@FunctionalInterface
	public interface QueryParser
	{
		GviQuery parse(DataSourceParameters dsParameters, String id, IcCubeGviServerRequest request) throws GviException;
	}

	private static final Gson JSON = new Gson();

	/**
	 * A concurrent map, so parsers may be registered while other requests are being parsed;
	 * registering a name again replaces its parser.
	 */
	private final Map<String, QueryParser> parsers = new ConcurrentHashMap<>();

	public void register(String queryName, QueryParser parser)
	{
		parsers.put(queryName, parser);
	}

	public GviQuery parse(DataSourceParameters dsParameters, IcCubeGviServerRequest request) throws GviException
	{
		final QueryParser parser = parsers.get(request.getQueryName());
		// A query name with no registered parser is treated as the client's error.
		if (parser == null)
			throw new GviException(ReasonType.INVALID_REQUEST, "Unknown GVI request [" + request.getQueryName() + "]");

		final GviQuery query = parser.parse(dsParameters, request.getRequestId().toString(), request);
		final String version = request.getParameter("version");
		// Without the parameter the query's version is left unchanged.
		if (version != null)
			query.setVersion(parseVersion(version));
		return query;
	}

	/**
	 * @throws GviException when the request has no such parameter.
	 */
	public static String mandatory(IcCubeGviServerRequest request, String name) throws GviException
	{
		final String value = request.getParameter(name);
		if (value == null)
			throw new GviException(ReasonType.INVALID_REQUEST, "Missing parameter [" + name + "]");
		return value;
	}

	/**
	 * The parameter, or "" when none.
	 */
	public static String optional(IcCubeGviServerRequest request, String name)
	{
		final String value = request.getParameter(name);
		return value != null ? value : "";
	}

	public static boolean bool(IcCubeGviServerRequest request, String name)
	{
		// Gives false for a missing parameter and for any text other than true, ignoring case; it
		// never fails.
		return Boolean.parseBoolean(request.getParameter(name));
	}

	public static int integer(IcCubeGviServerRequest request, String name, int defaultValue) throws GviException
	{
		final String value = request.getParameter(name);
		try
		{
			// A missing parameter gives the default, but a value that is present yet non-numeric
			// or out of int range is rejected rather than defaulted.
			return value != null ? Integer.parseInt(value) : defaultValue;
		}
		catch (NumberFormatException ex)
		{
			throw new GviException(ReasonType.INVALID_REQUEST, "Invalid number [" + name + ":" + value + "]");
		}
	}

	/**
	 * A JSON array of strings (e.g. ["shared","sales","dark"]); none gives an empty array.
	 */
	public static String[] array(IcCubeGviServerRequest request, String name) throws GviException
	{
		final String value = request.getParameter(name);
		try
		{
			// Gson answers null for the JSON text null, so that value gives an empty array just as
			// a missing parameter does.
			final String[] array = value != null ? JSON.fromJson(value, String[].class) : null;
			return array != null ? array : new String[0];
		}
		catch (JsonParseException ex)
		{
			throw new GviException(ReasonType.INVALID_REQUEST, "Invalid array [" + name + ":" + value + "]");
		}
	}

	public static OlapDocsAppLocalEntityType entityType(IcCubeGviServerRequest request) throws GviException
	{
		final String id = mandatory(request, "type");
		// A null from fromId is treated as an unknown type and rejected below.
		final OlapDocsAppLocalEntityType type = OlapDocsAppLocalEntityType.fromId(id);
		if (type == null)
			throw new GviException(ReasonType.INVALID_REQUEST, "Unknown entity type [" + id + "]");
		return type;
	}

	/**
	 * "major.minor.patch", missing parts being 0.
	 */
	static CdVersion parseVersion(String version) throws GviException
	{
		final String[] parts = version.trim().split("\\.");
		final int[] numbers = new int[3];
		try
		{
			for (int ii = 0; ii < Math.min(3, parts.length); ii++)
				numbers[ii] = Integer.parseInt(parts[ii]);
		}
		catch (NumberFormatException ex)
		{
			throw new GviException(ReasonType.INVALID_REQUEST, "Invalid version [" + version + "]");
		}
		return new CdVersion(numbers[0], numbers[1], numbers[2]);
	}
}
