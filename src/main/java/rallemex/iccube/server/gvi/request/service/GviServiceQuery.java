/*
 * Runs a GviService for one request and answers a JSON body. With an action, it looks the action
 * up, runs it on the service and answers the service's monitoring properties. Without an action,
 * it reads the params JSON as the service's parameter class, passes it to the service and answers
 * the result; with no params either, it answers the monitoring properties. An unknown action or
 * unreadable params become INVALID_REQUEST errors, and any other exception becomes a
 * CdRuntimeException.
 */
package rallemex.iccube.server.gvi.request.service;

import com.google.gson.JsonParseException;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.ReasonType;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.olap.service.GviService;
import rallemex.iccube.olap.service.GviServiceAction;
import rallemex.iccube.server.gvi.request.common.GviJsonResponse;
import rallemex.iccube.server.gvi.request.common.GviQuery;
import rallemex.iccube.server.gvi.request.common.GviQueryContext;
import rallemex.iccube.server.gvi.request.common.GviResponse;
import rallemex.iccube.server.gvi.request.common.errors.GviException;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * A request to a registered service: runs one of its actions, or serves its parameters (JSON of
 * the service's parameter class) and answers the result as JSON; an action, or no action and no
 * parameters, answers the service's monitoring properties.
 */
public class GviServiceQuery extends GviQuery
{
	private final GviService<?, ?> service;
	@Nullable
	private final String action;
	@Nullable
	private final String params;

	public GviServiceQuery(DataSourceParameters dsParameters, String id, GviService<?, ?> service, @Nullable String action, @Nullable String params)
	{
		super(dsParameters, id);
		this.service = service;
		this.action = action;
		this.params = params;
	}

	@Override
	public String getUserFriendlyTypeName()
	{
		return "GVI Service " + service.getName() + (action != null ? " " + action : "");
	}

	@Override
	public GviResponse execute(GviQueryContext queryContext) throws GviException
	{
		final Object answer;
		try
		{
			// An action takes priority: when both an action and params are given, the params are
			// ignored.
			if (action != null)
			{
				final GviServiceAction serviceAction = service.lookupAction(action);
				if (serviceAction == null)
					throw new GviException(ReasonType.INVALID_REQUEST, "Unknown action [" + action + "] of the service [" + service.getName() + "]");
				serviceAction.execute(service);
				answer = service.getMonitoringProperties();
			}
			else
				answer = params != null ? serve(service, params) : service.getMonitoringProperties();
		}
		catch (GviException ex)
		{
			// Rethrown as is, so the unknown-action error keeps its INVALID_REQUEST reason instead
			// of being wrapped by the generic catch below.
			throw ex;
		}
		catch (JsonParseException ex)
		{
			throw new GviException(ReasonType.INVALID_REQUEST, "Invalid parameters [" + params + "] of the service [" + service.getName() + "]");
		}
		catch (Exception ex)
		{
			// Any other failure of the service is not treated as a client error; it is wrapped
			// with the service name and the original message.
			throw new CdRuntimeException(ex, "The service [" + service.getName() + "] failed : " + ex.getMessage());
		}
		return new GviJsonResponse(dsParameters, JSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	@Nullable
	private static <R, P> R serve(GviService<R, P> service, String params) throws Exception
	{
		// The type parameters tie the parsed parameter object to the service's own P, which the
		// wildcard field alone cannot express.
		return service.service(JSON.fromJson(params, service.getParameterClass()));
	}
}
