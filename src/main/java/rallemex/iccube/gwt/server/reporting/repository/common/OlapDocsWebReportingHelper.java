package rallemex.iccube.gwt.server.reporting.repository.common;

import rallemex.iccube.server.configuration.IcCubeServerProperties;

/**
 * Which web reporting the server offers: the reporting (viz) and the dashboards (8.x reporting).
 * Set when the docs repository is created, from the settings {@code reporting.viz} and
 * {@code reporting.v8}.
 */
public abstract class OlapDocsWebReportingHelper {

  public static volatile boolean VIZ_REPORTING_ACTIVE = true;
  public static volatile boolean MF_REPORTING_ACTIVE = true;

  public static void setup(IcCubeServerProperties properties) {
    VIZ_REPORTING_ACTIVE = properties.isReportVizEnabled();
    MF_REPORTING_ACTIVE = properties.isReportV8Enabled();
  }
}
