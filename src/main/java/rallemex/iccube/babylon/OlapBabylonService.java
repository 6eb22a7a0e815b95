package rallemex.iccube.babylon;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The server's messages in a locale, from the {@code OlapBabylon} resource bundle; a message not
 * found answers its key.
 */
public class OlapBabylonService {

  private final Locale locale;
  private final ResourceBundle bundle;

  public OlapBabylonService(Locale locale) {
    this(locale, "rallemex.iccube.babylon.OlapBabylon");
  }

  protected OlapBabylonService(Locale locale, String bundleName) {
    this.locale = locale;
    this.bundle = ResourceBundle.getBundle(bundleName, locale);
  }

  /**
   * The message of the key with its {0}, {1}... arguments filled in.
   */
  public String translate(String key, Object... args) {
    String message;
    try {
      message = bundle.getString(key);
    } catch (MissingResourceException ex) {
      return key;
    }
    return args.length == 0 ? message : new MessageFormat(message, locale).format(args);
  }

  public Locale getLocale() {
    return locale;
  }
}
