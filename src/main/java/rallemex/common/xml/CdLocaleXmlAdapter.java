package rallemex.common.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A locale in XML as {@link Locale#toString()}: language, country and variant joined by '_'
 * (e.g. "en_US", "fr").
 */
public class CdLocaleXmlAdapter extends XmlAdapter<String, Locale> {

  @Nullable
  @Override
  public Locale unmarshal(@Nullable String value) {
    if (value == null || value.isBlank()) {
      return null;
    }
    String[] parts = value.trim().split("_", 3);
    return Locale.of(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
  }

  @Nullable
  @Override
  public String marshal(@Nullable Locale value) {
    return value != null ? value.toString() : null;
  }
}
