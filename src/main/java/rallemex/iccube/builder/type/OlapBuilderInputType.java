package rallemex.iccube.builder.type;

/**
 * The type of a column's values.
 */
public enum OlapBuilderInputType {
  STRING,
  INTEGER,
  DOUBLE,
  BOOLEAN,
  DATE,
  DATETIME
}
