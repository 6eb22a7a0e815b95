package rallemex.iccube.enums;

/**
 * How the values of a measure are aggregated.
 */
public enum OlapAggregationType {
  SUM,
  COUNT,
  DISTINCT_COUNT,
  MIN,
  MAX
}
