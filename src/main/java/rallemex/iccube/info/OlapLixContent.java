/*
 * Keeps the verified licence fields in a concurrent map keyed by the string constants below, and
 * answers typed questions over it. Flag reads count only Boolean.TRUE as on, number reads count
 * only an Integer, and the date getters cast what is stored. The public constructor gives the
 * empty, no-licence content and the package one copies a verified map. Reset overwrites one key
 * afterwards, and later reads see it.
 */
package rallemex.iccube.info;

import rallemex.common.version.CdVersion;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The content of a verified licence: its limits and features by key. Without a verified licence
 * it holds nothing: no limit, no feature, and no server version is available.
 */
public class OlapLixContent {

  public static final String paying = "paying";
  public static final String notAfter = "notAfter";
  public static final String userLimit = "userLimit";
  public static final String memoryLimit = "memoryLimit";
  public static final String realTime = "realTime";
  public static final String incrLoad = "incrLoad";
  public static final String incrLoadCount = "incrLoadCount";
  public static final String asyncLoad = "asyncLoad";
  public static final String tablePartitioning = "tablePartitioning";
  public static final String factsPartitioning = "factsPartitioning";
  public static final String indexPartitioning = "indexPartitioning";
  public static final String mmapFacts = "mmapFacts";
  public static final String issued = "issued";
  public static final String major = "major";
  public static final String minor = "minor";
  public static final String patch = "patch";
  public static final String discussions = "discussions";

  /**
   * 86,400,000 ms; the divisor of getRemainingDays.
   */
  private static final long DAY_MS = 24L * 60 * 60 * 1000;

  /**
   * A ConcurrentHashMap rejects null keys and values, so reset(key, null) throws a
   * NullPointerException.
   */
  private final Map<String, Object> values = new ConcurrentHashMap<>();

  public OlapLixContent() {
  }

  OlapLixContent(Map<String, Object> verified) {
    values.putAll(verified);
  }

  public void reset(String key, Object value) {
    values.put(key, value);
  }

  private boolean flag(String key) {
    return Boolean.TRUE.equals(values.get(key));
  }

  private int number(String key) {
    Object value = values.get(key);
    // Anything but an Integer, a missing key included, reads as 0, so an absent memory limit reads
    // as 0, not as Integer.MAX_VALUE.
    return value instanceof Integer ? (Integer) value : 0;
  }

  /**
   * The licence covers the server versions up to its own major.minor (any patch).
   */
  public boolean isServerVersionAvailable(CdVersion version) {
    // Unless both major and minor are stored as Integer (e.g. with no licence), no version is
    // available.
    if (!(values.get(major) instanceof Integer) || !(values.get(minor) instanceof Integer)) {
      return false;
    }
    // Setting patch to Integer.MAX_VALUE admits any patch of the licensed major.minor: for a
    // licence of 8.4, version 8.4.7 passes but 8.5.0 does not.
    return new CdVersion(getMajor(), getMinor(), Integer.MAX_VALUE).isGreaterOrEqual(version);
  }

  public boolean isPayingLicense() {
    return flag(paying);
  }

  @Nullable
  public Date getNotAfter() {
    // The cast is unchecked: a value under the key that is not a Date throws ClassCastException.
    return (Date) values.get(notAfter);
  }

  @Nullable
  public Date getIssued() {
    return (Date) values.get(issued);
  }

  public int getUserLimit() {
    return number(userLimit);
  }

  /**
   * In megabytes; Integer.MAX_VALUE for no limit.
   */
  public int getMemoryLimit() {
    return number(memoryLimit);
  }

  public boolean isRealTimeAvailable() {
    return flag(realTime);
  }

  public boolean isAsyncLoadReadAvailable() {
    return flag(asyncLoad);
  }

  public boolean isTablePartitioningAvailable() {
    return flag(tablePartitioning);
  }

  public boolean isFactsPartitioningAvailable() {
    return flag(factsPartitioning);
  }

  public boolean isIndexPartitioningAvailable() {
    return flag(indexPartitioning);
  }

  public boolean isMmapFactsAvailable() {
    return flag(mmapFacts);
  }

  public boolean isDiscussionsAvailable() {
    return flag(discussions);
  }

  public int getMajor() {
    return number(major);
  }

  public int getMinor() {
    return number(minor);
  }

  public int getPatch() {
    return number(patch);
  }

  /**
   * Whole days left until the date, counting a started day (e.g. 1.5 days gives 2); 0 or less once
   * passed.
   */
  public static int getRemainingDays(Date date) {
    long left = date.getTime() - System.currentTimeMillis();
    // E.g. 36 hours left gives 1.5, and ceil gives 2; 12 hours passed gives -0.5, and ceil gives
    // -0.0, which casts to 0.
    return (int) Math.ceil(left / (double) DAY_MS);
  }
}
