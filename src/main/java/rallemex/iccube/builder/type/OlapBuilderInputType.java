package rallemex.iccube.builder.type;

import org.jetbrains.annotations.Nullable;

/**
 * The type of a column's values.
 */
public enum OlapBuilderInputType {
  STRING,
  INTEGER,
  DOUBLE,
  BOOLEAN,
  DATE,
  DATETIME;

  /**
   * A number becomes the Java type of a numeric column (Integer for INTEGER, Double for DOUBLE);
   * any other value is kept.
   */
  @Nullable
  public Object toJavaNative(@Nullable Object value) {
    if (value instanceof Number number) {
      if (this == INTEGER) {
        return number.intValue();
      }
      if (this == DOUBLE) {
        return number.doubleValue();
      }
    }
    return value;
  }
}
