/*
 * Command line built from a client-supplied parameter map. The constructor validates every name
 * and value, so later builders copy entries verbatim. The argument list is the tool path, a
 * "--name [value]" pair per parameter, zoom, dpi, then the page URL and the output PDF path. Page
 * size, margins and the debug wait are read back from the same map.
 */
package rallemex.iccube.server.request.processor.print;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class IcCubePrintJobCommandLineFromClient extends IcCubePrintJobCommandLine {
	
	
	//////////////////////////////////////////////////////////////////////////////////
	//
	//  Data members
	//
	//////////////////////////////////////////////////////////////////////////////////
	
	
	private final Map<String, String> params = new HashMap<>();
	
	
	/**
	 * When false, processBodySize returns the HTML untouched and does not require page-width or
	 * page-height.
	 */
	private final boolean processBodySize;
	
	
	//////////////////////////////////////////////////////////////////////////////////
	//
	//  Constructor
	//
	//////////////////////////////////////////////////////////////////////////////////
	
	
	public IcCubePrintJobCommandLineFromClient(@Nullable String zoom, @Nullable String dpi, Map<String, String> params, boolean processBodySize) {
		super(zoom, dpi);

		// Any invalid name or value throws, so the whole job is rejected. Names are normalized, so
		// "page_width" and "page-width" land on the same key and one overwrites the other.
		for (Map.Entry<String,String> entry : params.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();

			String name_ = sanitizeName(name);
			String value_ = sanitizeValue(value);
			this.params.put(name_, value_);
		}

		this.processBodySize = processBodySize;
	}
	
	
	@Override
	public void print() {
		OlapLoggers.PRINT.info("[printing] ");
		OlapLoggers.PRINT.info("[printing]   processBodySize : " + processBodySize);
		OlapLoggers.PRINT.info("[printing] ");

		for (Map.Entry<String, String> entry : params.entrySet()) {
			OlapLoggers.PRINT.info("[printing]   " + entry.getKey() + " : " + entry.getValue());
		}

		OlapLoggers.PRINT.info("[printing] ");
	}
	

	/**
	 * Only ASCII letters, digits, '-' and '_' are allowed, and '_' becomes '-': "margin_top"
	 * becomes "margin-top". An empty name yields an empty string.
	 */
	private static String sanitizeName(String name) {
		StringBuilder sb = new StringBuilder();

		for (int ii = 0; ii < name.length(); ii++) {
			char cc = name.charAt(ii);

			if (!isDigit(cc) && !isLetter(cc) && cc != '-' && cc != '_') {
				throw new RuntimeException("wkhtmltopdf command line error : invalid argument name [" + name + "]");
			}

			if (cc == '_') {
				cc = '-';
			}

			sb.append(cc);
		}

		return sb.toString();
	}


	/**
	 * The one exact literal passes through despite its ':'. Any other value may contain only
	 * letters, digits, '.', '-' and '_', so "10mm" and "1.5" pass while "1 0" throws.
	 */
	private static String sanitizeValue(String value) {
		final String trueValue = "ic3reportRendered:true";

		if (value.equals(trueValue)) {
			return value;
		}

		StringBuilder sb = new StringBuilder();

		for (int ii = 0; ii < value.length(); ii++) {
			char cc = value.charAt(ii);

			if (!isDigit(cc) && !isLetter(cc) && cc != '.' &&  cc != '-' && cc != '_') {
				throw new RuntimeException("wkhtmltopdf command line error : invalid argument name [" + value + "]");
			}

			sb.append(cc);
		}

		return sb.toString();
	}


	private static boolean isDigit(char cc) {
		return cc >= '0' && cc <= '9';
	}


	private static boolean isLetter(char cc) {
		return (cc >= 'a' && cc <= 'z') || (cc >= 'A' && cc <= 'Z');
	}


	@Override
	public List<String> setupReportCommandLine(String uuid, String listeningUrl, String wkhtmltopdf, String pdf) {
		// Builds the same URL format as getChromeNavigateURL, with the action fixed to
		// printReport.
		final String url = listeningUrl + uuid + "/command?action=printReport";
		OlapLoggers.PRINT.info("[printing] job (" + uuid + ") printing : " + url);
		return setupCommandLine(wkhtmltopdf, url, pdf);
	}


	@Override
	public List<String> setupTestPageCommandLine(String uuid, String listeningUrl, String wkhtmltopdf, String pdf) {
		final String url = listeningUrl + uuid + "/command?action=printTestPage";
		OlapLoggers.PRINT.info("[printing] job (" + uuid + ") printing : " + url);
		return setupCommandLine(wkhtmltopdf, url, pdf);
	}


	/**
	 * A value of exactly "true" becomes a bare flag: {page-width:210mm, grayscale:true} yields
	 * tool, --page-width, 210mm, --grayscale, then zoom and dpi. HashMap order is unspecified, so
	 * parameter order can vary. The URL and PDF path are always the last two arguments.
	 */
	private List<String> setupCommandLine(String wkhtmltopdf, String url, String pdf) {
		List<String> commands = new ArrayList<>();
		commands.add(wkhtmltopdf);

		for (Map.Entry<String, String> entry : params.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();

			commands.add("--" + name);

			if (!value.equals("true")) {
				commands.add(value);
			}
		}

		setupZoom(commands);
		setupDpi(commands);

		commands.add(url);
		commands.add(pdf);

		return commands;
	}


	/**
	 * Both page-height and page-width must be present and non-blank, or it throws. Their raw
	 * values, such as "210mm", replace the body placeholders.
	 */
	@Override
	public String processBodySize(String html) {
		if (!processBodySize) {
			return html;
		}

		String height = null;
		String width = null;

		for (Map.Entry<String, String> entry : params.entrySet()) {
			String name = entry.getKey();

			if (name.equals("page-height")) {
				height = entry.getValue();
			}
			else
			if (name.equals("page-width")) {
				width = entry.getValue();
			}
		}

		if (CdStringUtils.isNullOrBlank(height)) {
			throw new RuntimeException("printing error : missing --page-height argument");
		}

		if (CdStringUtils.isNullOrBlank(width)) {
			throw new RuntimeException("printing error : missing --page-width argument");
		}

		html = html.replace("_IC3_BODY_WIDTH_", width);
		html = html.replace("_IC3_BODY_HEIGHT_", height);

		return html;
	}


	@Override
	public Double paperWidthInches() {
		return toInches("page-width");
	}


	@Override
	public Double paperHeightInches() {
		return toInches("page-height");
	}


	@Override
	public Double marginTopInches() {
		return toInches("margin-top");
	}


	@Override
	public Double marginBottomInches() {
		return toInches("margin-bottom");
	}


	@Override
	public Double marginLeftInches() {
		return toInches("margin-left");
	}


	@Override
	public Double marginRightInches() {
		return toInches("margin-right");
	}


	/**
	 * A missing or non-integer value yields 0 instead of an error.
	 */
	@Override
	public int getDebugWaitTime() {
		try {
			String value = params.get("debug-waiting-time");
			return value == null ? 0 : Integer.parseInt(value);
		}
		catch (NumberFormatException ignore) {
			return 0;
		}
	}


	/**
	 * A missing key gives null, because valueToInches returns null for null input.
	 */
	private Double toInches(String key) {
		String value = params.get(key);
		return valueToInches(value);
	}
}
