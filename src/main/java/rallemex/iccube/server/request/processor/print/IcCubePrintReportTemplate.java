/*
 * Produces the HTML page for a report print job by plain string replacement on the raw template.
 * It fills paths, the CSRF token, the escaped report name, report params, body size, the
 * in-browser flag and the options script. Body size handling is passed to the job's command line,
 * which may throw when page size parameters are missing.
 */
package rallemex.iccube.server.request.processor.print;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.iccube.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.iccube.runtime.OlapRuntime;
import rallemex.iccube.server.print.IcCubePrintComponentConfiguration;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.Nullable;

public class IcCubePrintReportTemplate extends IcCubePrintTemplate {


    //////////////////////////////////////////////////////////////////////////////////
    //
    //  Constructor
    //
    //////////////////////////////////////////////////////////////////////////////////


    public IcCubePrintReportTemplate(OlapRuntime runtime, IcCubePrintComponentConfiguration configuration, OlapReportingComponentConfiguration reportingConfiguration, OlapDocsRepository docs, String listeningUrl) {
        super(runtime, configuration, reportingConfiguration, docs, listeningUrl);
    }


    //////////////////////////////////////////////////////////////////////////////////
    //
    //  API
    //
    //////////////////////////////////////////////////////////////////////////////////


    public String createHtml(@Nullable String csrfToken, IcCubeAbstractPrintReportJob job) {
        String html = createRawHtml(job, false);

        html = processPaths(job, html);

        if (csrfToken != null) {
            // Without a token the marker text stays in the page.
            html = html.replace("ic3-CSRF-Token (DO NOT REMOVE - USED TO GENERATE FILES)", csrfToken);
        }

        String reportName = job.getReportPath();
        // Escaping keeps quotes or backslashes in the path from breaking the JavaScript string
        // literal.
        String reportName_ = StringEscapeUtils.escapeJavaScript(reportName);
        html = html.replace("_IC3_REPORT_NAME_", reportName_);

        String reportParams = job.getReportParams();
        if (!CdStringUtils.isNullOrBlank(reportParams)) {
            // The literal "params: {}" is swapped for the params text verbatim; blank params leave
            // the empty object.
            html = html.replace("params: {}", "params: " + reportParams);
        }

        html = processBodySize(job, html);

        if (job.isInBrowser()) {
            // The quoted placeholder is replaced together with its quotes, so the script sees a
            // boolean, not a string.
            html = html.replace("'_IC3_IN_BROWSER_'", "true");
        }
        else {
            html = html.replace("'_IC3_IN_BROWSER_'", "false");
        }

        String optionsJS = job.getOptionsJS();
        // Absent or blank options remove the placeholder entirely.
        if (optionsJS != null && CdStringUtils.isNotNullAndNotBlank(optionsJS)) {
            html = html.replace("_IC3_OPTIONS_JS_", optionsJS);
        }
        else {
            html = html.replace("_IC3_OPTIONS_JS_", "");
        }

        return html;
    }


}
