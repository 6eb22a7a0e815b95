/*
 * Turns a GVI request into a response. create() registers one factory per query name on the
 * parser, and each factory reads the request parameters its query needs. process() parses "tqx"
 * into data source parameters, has the parser build the query, logs it and executes it with a
 * query context wrapping the request context. Services sit in a map keyed by name, and the
 * "Service" factory looks them up when a request is parsed. Any DataSourceException or
 * RuntimeException becomes a GviErrorResponse instead of propagating.
 */
package rallemex.iccube.server.request.processor.gvi;

import static rallemex.iccube.server.request.processor.gvi.IcCubeGviRequestParser.array;
import static rallemex.iccube.server.request.processor.gvi.IcCubeGviRequestParser.bool;
import static rallemex.iccube.server.request.processor.gvi.IcCubeGviRequestParser.entityType;
import static rallemex.iccube.server.request.processor.gvi.IcCubeGviRequestParser.integer;
import static rallemex.iccube.server.request.processor.gvi.IcCubeGviRequestParser.mandatory;
import static rallemex.iccube.server.request.processor.gvi.IcCubeGviRequestParser.optional;

import com.google.visualization.datasource.base.DataSourceException;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.ReasonType;

import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.service.GviService;
import rallemex.iccube.server.gvi.request.common.GviErrorResponse;
import rallemex.iccube.server.gvi.request.common.GviQuery;
import rallemex.iccube.server.gvi.request.common.GviQueryContext;
import rallemex.iccube.server.gvi.request.common.GviResponse;
import rallemex.iccube.server.gvi.request.common.errors.GviException;
import rallemex.iccube.server.gvi.request.getmeasures.GviGetMeasuresQuery;
import rallemex.iccube.server.gvi.request.parseMdx.GviParseMdxQuery;
import rallemex.iccube.server.gvi.request.report.GviCopyAppLocalEntityQuery;
import rallemex.iccube.server.gvi.request.report.GviDeleteAppLocalEntityQuery;
import rallemex.iccube.server.gvi.request.report.GviExportReportQuery;
import rallemex.iccube.server.gvi.request.report.GviGetAppLocalEntityQuery;
import rallemex.iccube.server.gvi.request.report.GviGetReportingMetaInfoQuery;
import rallemex.iccube.server.gvi.request.service.GviServiceQuery;
import rallemex.iccube.server.request.request.gvi.IcCubeGviServerRequest;
import rallemex.iccube.server.request.request.gvi.IcCubeGviServerRequestContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Processes the GVI requests: the parser makes the query the request names, the query runs with
 * the request's context and answers its data table, JSON or file; a failure answers the GVI error
 * response.
 */
public class IcCubeGviRequestProcessor
{
	/**
	 * Filled by create(); a processor built with the plain constructor has no query names
	 * registered.
	 */
	private final IcCubeGviRequestParser parser = new IcCubeGviRequestParser();
	/**
	 * ConcurrentHashMap lets registerService and lookups run from different threads without extra
	 * locking; a null name or service makes put throw NullPointerException.
	 */
	private final Map<String, GviService<?, ?>> services = new ConcurrentHashMap<>();

	/**
	 * The processor with the server's queries registered, as the engine creates it.
	 */
	public static IcCubeGviRequestProcessor create()
	{
		final IcCubeGviRequestProcessor processor = new IcCubeGviRequestProcessor();
		final IcCubeGviRequestParser parser = processor.parser;

		// Each factory gets the data source parameters, an id and the server request.
		// rq.getParameter yields null for an absent parameter, while the static parser helpers
		// check or convert values.
		parser.register("ExportReport", (dsp, id, rq) -> new GviExportReportQuery(dsp, id, rq.getParameter("reportName"), mandatory(rq, "report")));
		parser.register("GetAppLocalEntity", (dsp, id, rq) -> new GviGetAppLocalEntityQuery(dsp, id, entityType(rq), array(rq, "arr_path"), optional(rq, "path")));
		parser.register("CopyAppLocalEntity", (dsp, id, rq) -> new GviCopyAppLocalEntityQuery(dsp, id, entityType(rq), array(rq, "arr_pathFrom"),
				optional(rq, "pathFrom"), array(rq, "arr_pathTo"), optional(rq, "pathTo"), rq.getParameter("caption")));
		parser.register("DeleteAppLocalEntity", (dsp, id, rq) -> new GviDeleteAppLocalEntityQuery(dsp, id, entityType(rq), array(rq, "arr_path"), optional(rq, "path")));
		parser.register("GetReportingMetaInfo", (dsp, id, rq) -> new GviGetReportingMetaInfoQuery(dsp, id, rq.getParameter("schema"), bool(rq, "withoutSchemaInfo"),
				bool(rq, "withWidgetTemplates")));
		parser.register("GetMeasures", (dsp, id, rq) -> new GviGetMeasuresQuery(dsp, id, mandatory(rq, "schema"), rq.getParameter("cube")));
		parser.register("ParseMdx", (dsp, id, rq) -> new GviParseMdxQuery(dsp, id, mandatory(rq, "schema"), mandatory(rq, "cube"), mandatory(rq, "mdx"),
				integer(rq, "mdxVersion", 1)));
		// lookupService runs inside the factory, so the service is resolved per request from the
		// map as it is at that moment, including services registered after create().
		parser.register("Service", (dsp, id, rq) -> new GviServiceQuery(dsp, id, processor.lookupService(mandatory(rq, "service")), rq.getParameter("action"),
				rq.getParameter("params")));
		return processor;
	}

	/**
	 * The request "Service" reaches the service by its name ("service"), with one of its actions
	 * ("action") or its parameters as JSON ("params").
	 */
	public void registerService(GviService<?, ?> service)
	{
		// A later service with the same name replaces the earlier one.
		services.put(service.getName(), service);
	}

	/**
	 * For example, "service=foo" with nothing registered as "foo" throws GviException with
	 * INVALID_REQUEST and "Unknown service [foo]".
	 */
	private GviService<?, ?> lookupService(String name) throws GviException
	{
		final GviService<?, ?> service = services.get(name);
		if (service == null)
			throw new GviException(ReasonType.INVALID_REQUEST, "Unknown service [" + name + "]");
		return service;
	}

	public GviResponse process(IcCubeGviServerRequestContext context)
	{
		final IcCubeGviServerRequest request = context.getRequest();
		// Set before the try so that both error responses have parameters to answer with, even
		// when parsing "tqx" itself fails.
		DataSourceParameters dsParameters = DataSourceParameters.getDefaultDataSourceParameters();
		try
		{
			// If this constructor throws, dsParameters keeps the defaults.
			dsParameters = new DataSourceParameters(request.getParameter("tqx"));
			final GviQuery query = parser.parse(dsParameters, request);
			OlapLoggers.GVI_REQUEST.info("[GVI] " + query.getId() + " " + query.getUserFriendlyTypeName() + " [schema:" + query.getSchema() + "]");
			return query.execute(new GviQueryContext(context));
		}
		catch (DataSourceException ex)
		{
			// Expected failures are logged at info level with the server's request id and query
			// name, which exist even when no query was built.
			OlapLoggers.GVI_REQUEST.info("[GVI] " + request.getRequestId() + " " + request.getQueryName() + " failed: " + ex.getMessage());
			return new GviErrorResponse(dsParameters, ex);
		}
		catch (RuntimeException ex)
		{
			OlapLoggers.GVI_REQUEST.error("[GVI] " + request.getRequestId() + " " + request.getQueryName() + " failed", ex);
			// Unexpected exceptions are logged with their stack trace and wrapped as
			// INTERNAL_ERROR; String.valueOf turns a null message into "null".
			return new GviErrorResponse(dsParameters, new DataSourceException(ReasonType.INTERNAL_ERROR, String.valueOf(ex.getMessage())));
		}
	}
}
