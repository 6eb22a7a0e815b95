package rallemex.iccube.pub.common;

import org.jetbrains.annotations.Nullable;

/**
 * The settings a service is configured with, by name.
 */
@FunctionalInterface
public interface IOlapServiceConfiguration {

  /**
   * The value of the setting; null when it is not set.
   */
  @Nullable
  String getConfigurationStringProperty(String name);

  /**
   * The setting as a boolean ("true", any case); the default when it is not set or blank.
   */
  default boolean getConfigurationBooleanProperty(String name, boolean defaultValue) {
    String value = getConfigurationStringProperty(name);
    return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value.trim());
  }
}
