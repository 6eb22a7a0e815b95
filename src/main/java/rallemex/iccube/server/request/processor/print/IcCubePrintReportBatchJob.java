/*
 * Print job for a report path, built in one of two ways. The first takes an explicit command line
 * and options, keeps no report state, and always produces a PDF attachment without a widget. The
 * others take GviPrintParams: they build an MF command line from the report path, params and print
 * params, store the report state and patches on the principal's session object, and may name a
 * widget to export. The PDF name comes from an explicit file name or the last report path segment,
 * and the widget file name is derived from it when none is given.
 */
package rallemex.iccube.server.request.processor.print;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.server.gvi.request.report.GviPrintParams;
import rallemex.iccube.server.scheduler.definition.AlertAttachmentType;

import org.jetbrains.annotations.Nullable;

public class IcCubePrintReportBatchJob extends IcCubeAbstractPrintReportJob {
	

	//////////////////////////////////////////////////////////////////////////////////
	//
	//  Data members
	//
	//////////////////////////////////////////////////////////////////////////////////


	private final String reportPath;
	@Nullable
	private final String reportParams;
	@Nullable
	private final IcCubePrintState reportState;

	private final String pdfName;

	@Nullable
	private final String widgetId;

	@Nullable
	private final String widgetFormat;

	@Nullable
	private final String widgetFileName;

	private final AlertAttachmentType attachementType;
	

	//////////////////////////////////////////////////////////////////////////////////
	//
	//  Constructor
	//
	//////////////////////////////////////////////////////////////////////////////////

	public IcCubePrintReportBatchJob(
		IcCubePrintService printService,
		String requestUUID,
		OlapPrincipal requestingPrincipal,
		@Nullable String rootVersion,
		int timeout,
		IcCubePrintJobCommandLine commandLine,
		@Nullable String optionsJS,
		String reportPath,
		@Nullable String reportParams)
	{
		// The last two base-class arguments are null on this path.
		super(printService, requestUUID, requestingPrincipal, rootVersion, timeout, commandLine, optionsJS, null, null);

		this.reportPath = reportPath;
		this.reportParams = reportParams;
		this.reportState = null;
		// With no explicit file name, the PDF is named after the last segment of the report path.
		this.pdfName = setupPdfName(reportPath, null);

		// widget for BATCH is not supported
		this.widgetId = null;
		this.widgetFormat = null;
		this.widgetFileName = null;

		this.attachementType = AlertAttachmentType.PDF;
	}


	/**
	 * Convenience form: PDF attachment and no widget settings.
	 */
	public IcCubePrintReportBatchJob(
		IcCubePrintService printService,
		String requestUUID,
		OlapPrincipal requestingPrincipal,
		GviPrintParams printParams,
		@Nullable IcCubePrintState reportState)
	{
		this(
			printService,
			requestUUID,
			requestingPrincipal,
			printParams,
			reportState,
			AlertAttachmentType.PDF,
			null,   // widgetId
			null,   // widgetFormat
			null);  // widgetFileName
	}


	public IcCubePrintReportBatchJob(
		IcCubePrintService printService,
		String requestUUID,
		OlapPrincipal requestingPrincipal,
		GviPrintParams printParams,
		@Nullable IcCubePrintState reportState,
		AlertAttachmentType attachementType,
		@Nullable String widgetId,
		@Nullable String widgetFormat,
		@Nullable String widgetFileName)
	{
		// Timeout comes from printParams, while rootVersion and optionsJS are null for this route.
		super(
				printService,
				requestUUID,
				requestingPrincipal,
				null,   // rootVersion
				printParams.getTimeout(),
				new IcCubePrintJobCommandLineMF(
						printParams.getReportPath(),
						printParams.getReportParams(),
						printParams),
				null,   // optionsJS
				null,
				null);


		this.reportPath = printParams.getReportPath();
		this.reportParams = printParams.getReportParams();
		this.reportState = reportState;
		this.attachementType = attachementType;
		this.pdfName = setupPdfName(reportPath, printParams.getFileName());

		// Report state and patches are stored on the session object this job carries, which the
		// base constructor created.
		requestingPrincipalHttpSession.setReportState(reportState);
		requestingPrincipalHttpSession.setReportPatches(printParams.getPatches());

		if (reportState == null) {
			if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
				OlapLoggers.DOC_REPOSITORY.debug("[docs] set report state: none");
			}
		}
		else
		if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
			OlapLoggers.DOC_REPOSITORY.debug("[docs] set report state: ok");
		}

		this.widgetId = widgetId;
		this.widgetFormat = widgetFormat;
		this.widgetFileName = widgetFileName;
	}


	//////////////////////////////////////////////////////////////////////////////////
	//
	//  Helpers
	//
	//////////////////////////////////////////////////////////////////////////////////


	private static String setupPdfName(String reportPath, @Nullable String fileName) {
		// "Sales.PDF" is kept as given, and "sales" becomes "sales.pdf". Otherwise path
		// "/shared/sales" gives "sales.pdf", and "a/" gives "a.pdf" because split drops trailing
		// empties. "/" splits to an empty array and gets the default. A null path throws inside
		// the try and falls back to the default with a warning.
		if (fileName != null) {
			// name can contains capital letters and other extensions
			if (fileName.toLowerCase().endsWith(".pdf")) {
				return fileName;
			}
			return fileName + ".pdf";
		}

		final String name_default = "icCube-report.pdf";

		try {
			String[] parts = reportPath.split("/");

			if (parts == null || parts.length <= 0) {
				return name_default;
			}
			else {
				return parts[parts.length - 1] + ".pdf";
			}
		}
		catch (RuntimeException ex) {
			OlapLoggers.PRINT.warn("[printing] could not setup the report PDF name for : " + reportPath, ex);
			return name_default;
		}
	}


	//////////////////////////////////////////////////////////////////////////////////
	//
	//  Getters / Setters
	//
	//////////////////////////////////////////////////////////////////////////////////


	@Override
	public String getReportPath() {
		return reportPath;
	}


	@Override
	@Nullable
	public String getReportParams() {
		return reportParams;
	}


	@Override
	@Nullable
	public IcCubePrintState getReportState() {
		return reportState;
	}


	@Override
	public String getPdfName() {
		return pdfName;
	}


	@Override
	public AlertAttachmentType getAttachmentType() {
		return attachementType;
	}


	@Override
	@Nullable
	public String getWidgetId() {
		return widgetId;
	}


	@Override
	public String getWidgetFormat() {
		// The format is lowercased and defaults to "xlsx" when blank.
		return CdStringUtils.isNotNullAndNotBlank(widgetFormat) ? widgetFormat.toLowerCase() : "xlsx";
	}


	@Override
	public String getWidgetFileName() {
		// "Data.XLSX" with format xlsx is kept, and "data" becomes "data.xlsx". With no widget
		// file name, PDF name "sales.pdf" and widget "w1" give "sales.w1.xlsx".
		String ext = "." + getWidgetFormat();

		if (CdStringUtils.isNotNullAndNotBlank(widgetFileName)) {
			if (widgetFileName.toLowerCase().endsWith(ext)) {
				return widgetFileName;
			}
			return widgetFileName + ext;
		}
		else {
			// The PDF name ends with ".pdf" in any case (see setupPdfName).
			final String pdf = getPdfName();
			return pdf.substring(0, pdf.length() - ".pdf".length()) + "." + widgetId + ext;
		}
	}
}
