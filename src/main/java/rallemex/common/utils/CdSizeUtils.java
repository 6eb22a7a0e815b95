package rallemex.common.utils;

import java.util.Locale;

public abstract class CdSizeUtils {

  private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

  /**
   * A byte count in the largest unit (1024 based) that keeps the value at 1 or more, e.g. 1536 gives
   * "1.5 KB".
   */
  public static String format(long bytes) {
    if (bytes < 1024 && bytes > -1024) {
      return bytes + " B";
    }
    double value = bytes;
    int unit = 0;
    while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
  }
}
