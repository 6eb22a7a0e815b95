/*
 * String blankness checks and number formatting with fixed US conventions.
 */
package rallemex.common.utils;

import java.text.NumberFormat;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public abstract class CdStringUtils {

  /**
   * Blank means empty or made only of whitespace, as String.isBlank decides.
   */
  public static boolean isNullOrBlank(@Nullable String value) {
    return value == null || value.isBlank();
  }

  public static boolean isNotNullAndNotBlank(@Nullable String value) {
    return !isNullOrBlank(value);
  }

  /**
   * Formats a number with grouping separators, e.g. 1234567 gives "1,234,567".
   */
  public static String formatNice(long value) {
    // Locale.US keeps the comma as separator whatever the server's default locale is.
    return NumberFormat.getIntegerInstance(Locale.US).format(value);
  }
}
