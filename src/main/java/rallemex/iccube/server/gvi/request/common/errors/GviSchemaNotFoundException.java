package rallemex.iccube.server.gvi.request.common.errors;

import com.google.visualization.datasource.base.ReasonType;

/**
 * A GVI request names a schema that is not loaded (or that the user's role may not see).
 */
public class GviSchemaNotFoundException extends GviException
{
	public GviSchemaNotFoundException(String schemaName)
	{
		super(ReasonType.INVALID_REQUEST, "The schema [" + schemaName + "] is not loaded");
	}
}
