/*
 * Holds the print settings that create reads from the server properties. An empty browser or
 * timeout property becomes null, and the paper sizes are always the defaults.
 */
package rallemex.iccube.server.print;

import rallemex.iccube.server.configuration.IcCubeServerProperties;
import rallemex.iccube.server.request.processor.print.paper.IcCubePaperSizes;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * The settings of the print service: the browser it prints with ({@code print.browser}), the
 * timeout of a print in seconds ({@code print.timeout}) and the paper sizes.
 */
public class IcCubePrintComponentConfiguration {

  /**
   * Null when no browser is configured, so callers of getBrowser must handle that case.
   */
  @Nullable
  private final File browser;
  @Nullable
  private final Integer timeout;
  private final IcCubePaperSizes paperSizes;

  public IcCubePrintComponentConfiguration(@Nullable File browser, @Nullable Integer timeout, IcCubePaperSizes paperSizes) {
    this.browser = browser;
    this.timeout = timeout;
    this.paperSizes = paperSizes;
  }

  public static IcCubePrintComponentConfiguration create(IcCubeServerProperties properties) {
    String browser = properties.getProperty("print.browser", "");
    String timeout = properties.getProperty("print.timeout", "");
    // Integer.valueOf throws NumberFormatException on a non-numeric timeout, so a bad
    // print.timeout makes create fail rather than being ignored; for example "60" gives 60 and ""
    // gives null.
    return new IcCubePrintComponentConfiguration(browser.isEmpty() ? null : new File(browser), timeout.isEmpty() ? null : Integer.valueOf(timeout),
            IcCubePaperSizes.DEFAULT);
  }

  @Nullable
  public File getBrowser() {
    return browser;
  }

  @Nullable
  public Integer getTimeout() {
    return timeout;
  }

  public IcCubePaperSizes getPaperSizes() {
    return paperSizes;
  }
}
