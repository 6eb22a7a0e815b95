/*
 * Builds a tenant request for the /console/ReportingPrintReport command. Each setter hands one
 * named string parameter to addParam and returns a RestApiClientPrintReport, so calls can chain.
 * getReplyClass names RestApiClientPrintReportResult as the type for the reply.
 */
package rallemex.iccube.restapi.client.request.reporting.print;

import rallemex.iccube.restapi.client.request.RestApiClientTenantRequest;

public class RestApiClientPrintReport extends RestApiClientTenantRequest<RestApiClientPrintReport, RestApiClientPrintReportResult> {
	@Override
	public String getCommandUrl() {
		return "/console/ReportingPrintReport";
	}

	@Override
	public Class<RestApiClientPrintReportResult> getReplyClass() {
		return RestApiClientPrintReportResult.class;
	}

	public RestApiClientPrintReport setReportPath(String reportPath) {
		return addParam("reportPath", reportPath);
	}

	public RestApiClientPrintReport setPageSize(String pageSize) {
		return addParam("pageSize", pageSize);
	}

	public RestApiClientPrintReport setPageOrientation(String pageOrientation) {
		return addParam("pageOrientation", pageOrientation);
	}

	public RestApiClientPrintReport setWithPDF(boolean withPDF) {
		// Parameters are passed as strings here, so the flag is sent as the text true or false.
		return addParam("withPDF", Boolean.toString(withPDF));
	}
}
