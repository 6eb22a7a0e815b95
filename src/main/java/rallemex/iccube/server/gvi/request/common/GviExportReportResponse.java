/*
 * Sends a report as UTF-8 bytes under the given file name; returning a non-null getFileName,
 * unlike the base class's null, is what marks this response as a download.
 */
package rallemex.iccube.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;

import java.nio.charset.StandardCharsets;

/**
 * A report sent as a file download (UTF-8 text).
 */
public class GviExportReportResponse extends GviResponse
{
	private final String fileName;
	private final String report;

	public GviExportReportResponse(DataSourceParameters dsParameters, String fileName, String report)
	{
		super(dsParameters);
		this.fileName = fileName;
		this.report = report;
	}

	@Override
	public byte[] getContent()
	{
		return report.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String getFileName()
	{
		return fileName;
	}
}
