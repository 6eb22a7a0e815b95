package rallemex.common.olap;

/**
 * The kinds of MDX entities listed to the clients.
 */
public enum OlapEntityType {
  MEASURE_GROUP,
  MEASURE
}
