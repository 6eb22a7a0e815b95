package rallemex.common.configuration;

import rallemex.iccube.configuration.OlapConfigurationUtils;

/**
 * Configuration helpers of the common layer.
 */
public abstract class CdConfigurationUtils {

  /**
   * Expands the ${...} variables of a configuration value (see OlapConfigurationUtils.substVars).
   */
  public static String substVars(String value) {
    return OlapConfigurationUtils.substVars(value);
  }
}
