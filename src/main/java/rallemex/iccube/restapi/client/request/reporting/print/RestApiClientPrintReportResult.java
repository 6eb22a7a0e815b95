/*
 * Carries the reply to a print request in public final fields; the PDF name and bytes are marked
 * nullable, so readers must check them first.
 */
package rallemex.iccube.restapi.client.request.reporting.print;

import org.jetbrains.annotations.Nullable;

public class RestApiClientPrintReportResult {
	public final boolean done;

	@Nullable public final String pdfName;
	@Nullable public final byte[] pdfContent;

	public RestApiClientPrintReportResult(boolean done, @Nullable String pdfName, @Nullable byte[] pdfContent) {
		this.done = done;
		this.pdfName = pdfName;
		this.pdfContent = pdfContent;
	}
}
