package rallemex.iccube.server.configuration;

import rallemex.common.exception.CdException;
import rallemex.iccube.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.iccube.runtime.OlapRuntime;
import rallemex.iccube.server.configuration.ai.IcCubeAIConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

/**
 * The configuration of the server, read from {@code server.properties} in the install bin
 * directory: the data directory (relative to the install directory unless absolute) and the
 * server properties.
 */
public class IcCubeServerConfiguration {

  public static final String FILE_NAME = "server.properties";

  private final File dataDirectory;
  private final IcCubeServerProperties properties;
  private final IcCubeAIConfiguration aiConfiguration;
  private final OlapReportingComponentConfiguration reportingConfiguration;

  public IcCubeServerConfiguration(File dataDirectory, IcCubeServerProperties properties) {
    this.dataDirectory = dataDirectory;
    this.properties = properties;
    this.aiConfiguration = new IcCubeAIConfiguration(properties);
    this.reportingConfiguration = OlapReportingComponentConfiguration.create(properties);
  }

  public static IcCubeServerConfiguration load(OlapRuntime runtime) throws CdException {
    File file = new File(runtime.getInstallBinDirectory(), FILE_NAME);
    Properties properties = new Properties();
    try (Reader reader = new FileReader(file)) {
      properties.load(reader);
    } catch (IOException ex) {
      throw new CdException("Could not read the configuration [" + file.getAbsolutePath() + "]", ex);
    }
    IcCubeServerProperties serverProperties = new IcCubeServerProperties(properties);
    File data = new File(serverProperties.getProperty("dataDirectory", "data"));
    if (!data.isAbsolute()) {
      data = new File(runtime.getInstallDirectory(), data.getPath());
    }
    return new IcCubeServerConfiguration(data, serverProperties);
  }

  public File getDataDirectory() {
    return dataDirectory;
  }

  public IcCubeServerProperties getProperties() {
    return properties;
  }

  public IcCubeAIConfiguration getAIConfiguration() {
    return aiConfiguration;
  }

  public OlapReportingComponentConfiguration getReportingConfiguration() {
    return reportingConfiguration;
  }

  /**
   * The name of the environment the server runs in, shown by the web clients
   * ({@code environment.name}; none by default).
   */
  @Nullable
  public String getEnvironmentName() {
    return properties.getNullableProperty("environment.name");
  }

  /**
   * The CSS color the web clients show the environment with ({@code environment.color}).
   */
  @Nullable
  public String getEnvironmentColor() {
    return properties.getNullableProperty("environment.color");
  }
}
