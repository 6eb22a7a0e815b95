package rallemex.iccube.configuration;

/**
 * The errors of a configuration; each one's message pattern takes the error's parameters.
 */
public enum OlapConfigurationErrorCode {
  PROPERTY_IS_MISSING("The property [{0}] is missing"),
  PROPERTY_ON_ERROR("The property [{0}] with the value [{1}] is on error : {2}");

  private final String pattern;

  OlapConfigurationErrorCode(String pattern) {
    this.pattern = pattern;
  }

  public String getPattern() {
    return pattern;
  }
}
