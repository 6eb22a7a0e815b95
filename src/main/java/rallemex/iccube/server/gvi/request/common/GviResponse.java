package rallemex.iccube.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;

import org.jetbrains.annotations.Nullable;

/**
 * The response of a GVI request: its content, and the name of the file the client saves it as when
 * it is a download.
 */
public abstract class GviResponse
{
	protected final DataSourceParameters dsParameters;

	protected GviResponse(DataSourceParameters dsParameters)
	{
		this.dsParameters = dsParameters;
	}

	public abstract byte[] getContent();

	/**
	 * Null unless the response is a file download.
	 */
	@Nullable
	public String getFileName()
	{
		return null;
	}
}
