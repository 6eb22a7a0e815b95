/*
 * Checks how client-supplied print parameters become a command line for an external PDF renderer,
 * and how the same parameters feed the page-size values in inches and the template placeholders.
 * Parameter names and values are validated in the constructor, and bad ones are refused there.
 */
package rallemex.iccube.server.request.processor.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IcCubePrintJobCommandLineFromClientTest {

	@Test
	void clientParamsBecomeCommandLine() {
		// Keys may use '_' or '-': "page_width" comes out as --page-width, as the indexOf lookup
		// below relies on.
		Map<String, String> params = Map.of("page_width", "210mm", "page-height", "11in", "margin-top", "1cm", "grayscale", "true", "debug-waiting-time", "250");
		IcCubePrintJobCommandLine cmd = new IcCubePrintJobCommandLineFromClient("1.5", null, params, true);

		List<String> line = cmd.setupReportCommandLine("u1", "http://localhost:8282/print/", "wkhtmltopdf", "out.pdf");
		assertEquals("wkhtmltopdf", line.get(0));
		// The command line always ends with the zoom option, the print URL (base + id +
		// "/command?action=printReport") and the output file.
		assertEquals(List.of("--zoom", "1.5", "http://localhost:8282/print/u1/command?action=printReport", "out.pdf"), line.subList(line.size() - 4, line.size()));
		List<String> args = line.subList(1, line.size() - 4);
		// Four of the five parameters add a name and a value (8 tokens), and grayscale "true" adds
		// only its name: 8 + 1 = 9.
		assertEquals(9, args.size());  // "true" adds the name alone
		assertEquals("210mm", args.get(args.indexOf("--page-width") + 1));
		assertEquals("250", args.get(args.indexOf("--debug-waiting-time") + 1));

		// Millimetres convert at 0.0393701 inch each, so 210mm ≈ 8.2677in; 11in stays 11.0, and
		// 1cm gives 0.393701.
		assertEquals(210 * 0.0393701, cmd.paperWidthInches(), 1e-9);
		assertEquals(11.0, cmd.paperHeightInches());
		assertEquals(0.393701, cmd.marginTopInches(), 1e-9);
		// A margin that is not supplied stays null instead of defaulting to zero.
		assertNull(cmd.marginLeftInches());
		assertEquals(250, cmd.getDebugWaitTime());
		// The body placeholders are replaced by the raw client strings, units included, not by the
		// inch values.
		assertEquals("w:210mm h:11in", cmd.processBodySize("w:_IC3_BODY_WIDTH_ h:_IC3_BODY_HEIGHT_"));
		// With no DPI supplied, its placeholder becomes a fixed "undefined" text.
		assertEquals("1.5 undefined (default value is used)", cmd.processOthers("_IC3_ZOOM_ _IC3_DPI_"));
	}

	@Test
	void unsafeOrMissingArgumentsAreRefused() {
		// A value carrying a ';' is refused at construction time, so it never reaches the command
		// line.
		assertThrows(RuntimeException.class, () -> new IcCubePrintJobCommandLineFromClient(null, null, Map.of("page-width", "1;rm -rf /"), false));
		// A parameter name containing a space is refused just like a bad value.
		assertThrows(RuntimeException.class, () -> new IcCubePrintJobCommandLineFromClient(null, null, Map.of("page width", "1"), false));

		// window-status is passed through to the test-page command line as well.
		IcCubePrintJobCommandLine noHeight = new IcCubePrintJobCommandLineFromClient(null, null, Map.of("page-width", "8in", "window-status", "ic3reportRendered:true"), true);
		assertTrue(noHeight.setupTestPageCommandLine("u", "http://h/", "wk", "o.pdf").contains("ic3reportRendered:true"));
		// Without page-height, the height placeholder cannot be filled and an exception is thrown.
		assertThrows(RuntimeException.class, () -> noHeight.processBodySize("_IC3_BODY_HEIGHT_"));
	}
}
