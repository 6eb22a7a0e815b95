package rallemex.iccube.gwt.server.reporting.component;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.server.configuration.IcCubeServerProperties;

import org.jetbrains.annotations.Nullable;

/**
 * The settings of the web reporting: the format of its configuration file
 * ({@code reporting.configurationType}, JSON or JAVASCRIPT; none by default).
 */
public class OlapReportingComponentConfiguration {

  @Nullable
  private final OlapReportConfigFileType configurationType;

  public OlapReportingComponentConfiguration(@Nullable OlapReportConfigFileType configurationType) {
    this.configurationType = configurationType;
  }

  public static OlapReportingComponentConfiguration create(IcCubeServerProperties properties) {
    String type = properties.getProperty("reporting.configurationType", "");
    return new OlapReportingComponentConfiguration(CdStringUtils.isNullOrBlank(type) ? null : OlapReportConfigFileType.valueOf(type));
  }

  @Nullable
  public OlapReportConfigFileType getConfigurationType() {
    return configurationType;
  }
}
