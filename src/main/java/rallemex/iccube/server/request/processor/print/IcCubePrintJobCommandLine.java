/*
 * Base for command lines that drive an external HTML-to-PDF tool and fill placeholders in the
 * print HTML. It keeps optional zoom and dpi strings shared by every subclass. Subclasses build
 * the full argument lists, handle body size, and report paper size and margins in inches through
 * valueToInches.
 */
package rallemex.iccube.server.request.processor.print;

import rallemex.common.utils.CdStringUtils;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class IcCubePrintJobCommandLine {
	

	@Nullable
	private final String zoom;

	@Nullable
	private final String dpi;


	public IcCubePrintJobCommandLine(@Nullable String zoom, @Nullable String dpi) {
		this.zoom = zoom;
		this.dpi = dpi;
	}


	public boolean isMF() {
		return false;
	}


	public void print() {
		// printing job in the logfile
	}


	/**
	 * No separator is added, so listeningUrl must end with one: "L/" plus uuid "abc" and action
	 * "printReport" gives "L/abc/command?action=printReport".
	 */
	public String getChromeNavigateURL(String listeningUrl, String uuid, String actionName) {
		return listeningUrl + uuid + "/command?action=" + actionName;
	}


	public abstract List<String> setupReportCommandLine(String uuid, String listeningUrl, String wkhtmltopdf, String pdf);


	public abstract List<String> setupTestPageCommandLine(String uuid, String listeningUrl, String wkhtmltopdf, String pdf);
	
	
	/**
	 * The flag and its value are added only when zoom is non-blank; otherwise the tool uses its
	 * own default. setupDpi follows the same rule.
	 */
	protected void setupZoom(List<String> commands) {
		if (CdStringUtils.isNotNullAndNotBlank(zoom)) {
			commands.add("--zoom");
			commands.add(zoom);
		}
	}


	protected void setupDpi(List<String> commands) {
		if (CdStringUtils.isNotNullAndNotBlank(dpi)) {
			commands.add("--dpi");
			commands.add(dpi);
		}
	}


	public abstract String processBodySize(String html);


	/**
	 * A null or blank zoom or dpi is replaced by explanatory text, so the placeholders never stay
	 * in the page.
	 */
	public String processOthers(String html) {
		String zoom_ = zoom;

		if (zoom_ == null || CdStringUtils.isNullOrBlank(zoom_)) {
			zoom_ = "undefined (default value is used)";
		}

		html = html.replaceAll("_IC3_ZOOM_", zoom_);

		String dpi_ = dpi;

		if (dpi_ == null || CdStringUtils.isNullOrBlank(dpi_)) {
			dpi_ = "undefined (default value is used)";
		}

		html = html.replaceAll("_IC3_DPI_", dpi_);

		return html;
	}


	/**
	 * Double.valueOf is not guarded here, so a non-numeric zoom throws NumberFormatException.
	 */
	public Double scale() {
		return CdStringUtils.isNullOrBlank(zoom) ? null : Double.valueOf(zoom);
	}


	public abstract Double paperWidthInches();


	public abstract Double paperHeightInches();


	public Double marginTopInches() {
		return null;
	}


	public Double marginBottomInches() {
		return null;
	}


	public Double marginLeftInches() {
		return null;
	}


	public Double marginRightInches() {
		return null;
	}


	/**
	 * Unit suffixes are converted: "25.4mm" gives about 1.0, "2.54cm" about 1.0, "3in" gives 3.0,
	 * and a bare number counts as inches. Null input, or text such as "10px" that fails to parse,
	 * returns null.
	 */
	public static Double valueToInches(String value) {
		try {
			if (value == null) {
				return null;
			}

			if (value.endsWith("mm")) {
				return 0.0393701 * Double.valueOf(value.substring(0, value.length() - 2));
			}

			if (value.endsWith("cm")) {
				return 0.393701 * Double.valueOf(value.substring(0, value.length() - 2));
			}

			if (value.endsWith("in")) {
				return Double.valueOf(value.substring(0, value.length() - 2));
			}

			return Double.valueOf(value);
		}
		catch (NumberFormatException ex) {
			return null;
		}
	}


	public abstract int getDebugWaitTime();

}
