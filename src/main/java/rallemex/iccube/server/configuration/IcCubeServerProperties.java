/*
 * Wraps the loaded java.util.Properties of the server and reads typed settings from them, each
 * falling back to a fixed default when its key is missing. Every read goes through getProperty,
 * which trims the value, so surrounding spaces never reach callers. Booleans go through isTrue and
 * Boolean.parseBoolean, and the GC interval goes through Integer.parseInt.
 */
package rallemex.iccube.server.configuration;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * The settings of the server ({@code etc/olap/bin/server.properties}).
 */
public class IcCubeServerProperties {

  private final Properties properties;

  public IcCubeServerProperties(Properties properties) {
    this.properties = properties;
  }

  public String getProperty(String key, String defaultValue) {
    // Properties uses defaultValue only when the key is absent; a key set to spaces gives the
    // empty string after trimming, not the default.
    return properties.getProperty(key, defaultValue).trim();
  }

  public Map<String, String> getPropertiesStartingWith(String prefix) {
    // A TreeMap, so the returned entries are ordered by key name; stringPropertyNames also covers
    // keys inherited from any defaults of the Properties.
    Map<String, String> found = new TreeMap<>();
    for (String name : properties.stringPropertyNames()) {
      if (name.startsWith(prefix)) {
        found.put(name, properties.getProperty(name).trim());
      }
    }
    return found;
  }

  private boolean isTrue(String key, boolean defaultValue) {
    // Only the text true, in any letter case, gives true; an unset key gives defaultValue, and any
    // other set text such as yes or 1 gives false.
    return Boolean.parseBoolean(getProperty(key, String.valueOf(defaultValue)));
  }

  public boolean isGcInfoActive() {
    return isTrue("gcInfo.active", false);
  }

  public int getGcInfoMillis() {
    // An unset key gives 5000; a value that is not a decimal int throws NumberFormatException.
    return Integer.parseInt(getProperty("gcInfo.millis", "5000"));
  }

  public boolean isFileSystemRootVisibleInDocs() {
    return isTrue("docs.fileSystemRootVisible", false);
  }

  public boolean isReportVizEnabled() {
    return isTrue("reporting.viz", true);
  }

  public boolean isReportV8Enabled() {
    return isTrue("reporting.v8", true);
  }

  public boolean hasReportingAndDashboards() {
    return isTrue("reporting.dashboards", true);
  }

  /**
   * The value; null when not set or blank.
   */
  @Nullable
  public String getNullableProperty(String key) {
    String value = getProperty(key, "");
    return value.isEmpty() ? null : value;
  }

  /**
   * Whether the web clients may parse MDX statements on the server.
   */
  public boolean isMdxParseMeta() {
    return isTrue("reporting.parseMdx", true);
  }

  public boolean getReportPivotTableColWidthAuto() {
    return isTrue("reporting.pivotTable.colWidthAuto", false);
  }

  public boolean getReportPivotTableTopHeaderWrap() {
    return isTrue("reporting.pivotTable.topHeaderWrap", false);
  }

  /**
   * The text the reporting shows as made with ({@code reporting.poweredBy}).
   */
  public String getPoweredBy() {
    return getProperty("reporting.poweredBy", "");
  }
}
