package rallemex.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class CdTimeUtils {

  /**
   * A duration as hours, minutes, seconds and milliseconds, leaving out the leading zero units, e.g.
   * 61005 gives "1m 1s 5ms".
   */
  public static String formatMillis(long millis) {
    long h = millis / 3_600_000;
    long m = (millis / 60_000) % 60;
    long s = (millis / 1000) % 60;
    long ms = millis % 1000;
    StringBuilder sb = new StringBuilder();
    if (h > 0) {
      sb.append(h).append("h ");
    }
    if (h > 0 || m > 0) {
      sb.append(m).append("m ");
    }
    if (h > 0 || m > 0 || s > 0) {
      sb.append(s).append("s ");
    }
    return sb.append(ms).append("ms").toString();
  }

  /**
   * The server local time as written in the request logs.
   */
  public static String formatServerTimeForRequest(Date date) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
  }

  /**
   * The server time in ISO 8601 with its offset, as read by Javascript's Date.
   */
  public static String formatServerTimeForJavascript(Date date) {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(date);
  }
}
