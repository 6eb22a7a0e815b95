package rallemex.iccube.olap.entity;

/**
 * How an entity is defined, beyond its kind.
 */
public enum OlapEntitySubType {
  CALCULATED("calc");

  private final String shortName;

  OlapEntitySubType(String shortName) {
    this.shortName = shortName;
  }

  public String getShortName() {
    return shortName;
  }
}
