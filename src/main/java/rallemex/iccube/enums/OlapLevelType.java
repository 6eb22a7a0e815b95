package rallemex.iccube.enums;

/**
 * The time unit of a level of a time hierarchy.
 */
public enum OlapLevelType {
  YEAR,
  HALF_YEAR,
  QUARTER,
  MONTH,
  WEEK,
  DAY,
  HOUR,
  MINUTE,
  SECOND
}
