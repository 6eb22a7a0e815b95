/*
 * Reads every server property whose key starts with logger. and takes the rest of the key as a
 * log4j logger name and the value as its level. It sets that level on the logger and logs each
 * change.
 */
package rallemex.iccube.server.loggers;

import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.server.configuration.IcCubeServerProperties;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Applies the logger levels set in the server properties ({@code logger.<name>=<level>}).
 */
public class OlapLoggerLevelManager {

  public static final String PREFIX = "logger.";

  private final IcCubeServerProperties properties;

  public OlapLoggerLevelManager(IcCubeServerProperties properties) {
    this.properties = properties;
  }

  public void applyOverrides() {
    for (Map.Entry<String, String> override : properties.getPropertiesStartingWith(PREFIX).entrySet()) {
      String name = override.getKey().substring(PREFIX.length());
      // With a null default, toLevel returns null for an unrecognized level name, so a misspelt
      // level is warned about and skipped rather than replaced by some default level.
      Level level = Level.toLevel(override.getValue(), null);
      if (level == null) {
        OlapLoggers.SERVER.warn("[loggers] unknown level [" + override.getValue() + "] for the logger [" + name + "]");
        continue;
      }
      Logger.getLogger(name).setLevel(level);
      OlapLoggers.SERVER.info("[loggers] " + name + " : " + level);
    }
  }
}
