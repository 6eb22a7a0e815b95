/*
 * Converts Joda LocalDate values to and from XML text, passing null through both ways.
 */
package rallemex.common.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.joda.time.LocalDate;

/**
 * A date in XML as yyyy-MM-dd (e.g. 2024-01-31).
 */
public class CdLocalDateXmlAdapter extends XmlAdapter<String, LocalDate> {

  @Override
  public LocalDate unmarshal(String value) {
    // Surrounding whitespace of the XML text is dropped before parsing.
    return value == null ? null : LocalDate.parse(value.trim());
  }

  @Override
  public String marshal(LocalDate value) {
    return value == null ? null : value.toString();
  }
}
