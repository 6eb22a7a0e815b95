package rallemex.iccube.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;

/**
 * A response of JSON text (UTF-8) the query wrote itself.
 */
public class GviJsonResponse extends GviResponse
{
	private final byte[] json;

	public GviJsonResponse(DataSourceParameters dsParameters, byte[] json)
	{
		super(dsParameters);
		this.json = json;
	}

	@Override
	public byte[] getContent()
	{
		return json;
	}
}
