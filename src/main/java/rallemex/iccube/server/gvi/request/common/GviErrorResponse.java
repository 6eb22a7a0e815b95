package rallemex.iccube.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceException;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.ResponseStatus;

/**
 * The GVI response of a failed request: {"status":"error","errors":[{"reason":..,"message":..,
 * "detailed_message":..}]} in the call of the client's response handler.
 */
public class GviErrorResponse extends GviResponse
{
	private final DataSourceException error;

	public GviErrorResponse(DataSourceParameters dsParameters, DataSourceException error)
	{
		super(dsParameters);
		this.error = error;
	}

	@Override
	public byte[] getContent()
	{
		return GviDataTableResponse.render(dsParameters, ResponseStatus.createResponseStatus(error), null);
	}
}
