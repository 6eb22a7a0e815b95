package rallemex.iccube.server.configuration.ai;

import rallemex.iccube.server.configuration.IcCubeServerProperties;

import org.jetbrains.annotations.Nullable;

/**
 * The AI settings of the server ({@code ai.active}, default false; {@code ai.requestTimeoutS},
 * default 60; {@code ai.systemPrompt}, {@code ai.initialPrompt}, {@code ai.initialPromptPage0},
 * {@code ai.model}, none by default).
 */
public class IcCubeAIConfiguration {

  private final IcCubeServerProperties properties;

  public IcCubeAIConfiguration(IcCubeServerProperties properties) {
    this.properties = properties;
  }

  public boolean isActive() {
    return Boolean.parseBoolean(properties.getProperty("ai.active", "false"));
  }

  public int getRequestTimeoutS() {
    return Integer.parseInt(properties.getProperty("ai.requestTimeoutS", "60"));
  }

  @Nullable
  public String getSystemPrompt() {
    return properties.getNullableProperty("ai.systemPrompt");
  }

  @Nullable
  public String getInitialPrompt() {
    return properties.getNullableProperty("ai.initialPrompt");
  }

  @Nullable
  public String getInitialPromptPage0() {
    return properties.getNullableProperty("ai.initialPromptPage0");
  }

  @Nullable
  public String getModel() {
    return properties.getNullableProperty("ai.model");
  }
}
