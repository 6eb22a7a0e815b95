/*
 * Detects the operating system from the os.name system property.
 */
package rallemex.common.utils;

import java.util.Locale;

public abstract class CdOsUtils {

  public static boolean isWindows() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
  }
}
