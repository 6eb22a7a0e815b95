package rallemex.iccube.server.gvi.request.common.errors;

import com.google.visualization.datasource.base.DataSourceException;
import com.google.visualization.datasource.base.ReasonType;

/**
 * A GVI request that fails: the reason and message of the error response.
 */
public class GviException extends DataSourceException
{
	public GviException(ReasonType reasonType, String message)
	{
		super(reasonType, message);
	}
}
