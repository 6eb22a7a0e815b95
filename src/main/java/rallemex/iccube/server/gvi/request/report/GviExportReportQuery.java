/*
 * Returns a report's content to the client as a downloadable file without touching any schema:
 * getSchema returns null, isSchemaWrite returns false, and execute is overridden directly to build
 * the export response from the name and report text.
 */
package rallemex.iccube.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.server.gvi.request.common.GviExportReportResponse;
import rallemex.iccube.server.gvi.request.common.GviQuery;
import rallemex.iccube.server.gvi.request.common.GviQueryContext;
import rallemex.iccube.server.gvi.request.common.GviResponse;

import org.jetbrains.annotations.Nullable;

public class GviExportReportQuery extends GviQuery
{
	@Nullable
	private final String reportName;
	private final String report;

	public GviExportReportQuery(DataSourceParameters dsParams, String id, @Nullable String reportName, String report)
	{
		super(dsParams, id);

		this.reportName = reportName;
		this.report = report;
	}

	@Nullable
	@Override
	public String getSchema()
	{
		return null;
	}

	@Override
	public boolean isSchemaWrite()
	{
		return false;
	}

	public String getUserFriendlyTypeName()
	{
		return "GVI Report Name";
	}

	@Override
	public GviResponse execute(GviQueryContext queryContext)
	{
		// A null or blank name gives "ic3-report.icc-report", and a name such as "sales" gives
		// "sales.icc-report".
		String filename = CdStringUtils.isNullOrBlank(reportName) ? "ic3-report.icc-report" : reportName + ".icc-report";
		return new GviExportReportResponse(getDataSourceParameters(), filename, report);
	}
}
