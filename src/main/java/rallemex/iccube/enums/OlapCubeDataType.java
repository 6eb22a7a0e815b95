package rallemex.iccube.enums;

import java.util.Locale;

/**
 * The type of the values of a measure.
 */
public enum OlapCubeDataType {
  NUMERIC,
  STRING,
  DATE,
  BOOLEAN;

  /**
   * E.g. "numeric".
   */
  public String getShortName() {
    return name().toLowerCase(Locale.ROOT);
  }
}
