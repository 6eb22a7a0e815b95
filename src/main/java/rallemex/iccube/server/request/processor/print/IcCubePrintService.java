package rallemex.iccube.server.request.processor.print;

import rallemex.iccube.server.print.IcCubePrintComponentConfiguration;

import java.io.File;

/**
 * The print service: prints the reports on the server with a headless browser.
 */
public class IcCubePrintService {

  private final IcCubePrintComponentConfiguration configuration;

  public IcCubePrintService(IcCubePrintComponentConfiguration configuration) {
    this.configuration = configuration;
  }

  public IcCubePrintComponentConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * True when the configured browser can be run.
   */
  public boolean isPrintOnServerAvailable() {
    File browser = configuration.getBrowser();
    return browser != null && browser.canExecute();
  }
}
