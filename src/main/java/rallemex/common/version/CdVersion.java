/*
 * A version triple, ordered part by part: major, then minor, then patch.
 */
package rallemex.common.version;

/**
 * A major.minor.patch version.
 */
public record CdVersion(int major, int minor, int patch) implements Comparable<CdVersion> {

  public static final CdVersion V_8_0_0 = new CdVersion(8, 0, 0);

  /**
   * Also true for equal versions, e.g. 8.0.0 against V_8_0_0.
   */
  public boolean isGreaterOrEqual(CdVersion other) {
    return compareTo(other) >= 0;
  }

  @Override
  public int compareTo(CdVersion other) {
    // A part decides only when the earlier parts are equal, e.g. 8.1.0 is above 8.0.9 because
    // minor 1 beats 0 before patch is looked at.
    if (major != other.major) {
      return Integer.compare(major, other.major);
    }
    if (minor != other.minor) {
      return Integer.compare(minor, other.minor);
    }
    return Integer.compare(patch, other.patch);
  }

  public String asString() {
    return major + "." + minor + "." + patch;
  }

  @Override
  public String toString() {
    return asString();
  }
}
