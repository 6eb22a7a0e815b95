package rallemex.common.xml;

import rallemex.iccube.configuration.OlapConfigurationUtils;

import org.jetbrains.annotations.Nullable;

public abstract class CdXmlParametersUtils {

  /**
   * Expands the ${...} parameters of a value read from XML (e.g. "${user.home}/key.json"); the
   * substitution is the configuration's one ({@link OlapConfigurationUtils#substVars}).
   */
  @Nullable
  public static String replace(@Nullable String value) {
    return value == null ? null : OlapConfigurationUtils.substVars(value);
  }
}
