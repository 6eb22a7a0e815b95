package rallemex.iccube.builder.goodies.headerdef.column;

import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.util.Locale;

/**
 * Reads a column from a header text, which may carry a type marker: "Amount <Type.INTEGER>" gives
 * the INTEGER column "Amount"; a text without marker gives a STRING column of that name.
 */
public class OlapBuilderColumnDefinitionParser {

  private static final String TYPE_MARKER = "<Type.";
  private static final OlapBuilderColumnDefinitionParser INSTANCE = new OlapBuilderColumnDefinitionParser();

  public static OlapBuilderColumnDefinitionParser getInstance() {
    return INSTANCE;
  }

  /**
   * @throws IllegalArgumentException when the marker names no {@link OlapBuilderInputType}
   */
  public OlapBuilderDataColumn parse(String headerText) {
    int start = headerText.indexOf(TYPE_MARKER);
    int end = start < 0 ? -1 : headerText.indexOf('>', start);
    if (end < 0) {
      return new OlapBuilderDataColumn(OlapBuilderInputType.STRING, null, headerText);
    }
    String type = headerText.substring(start + TYPE_MARKER.length(), end).trim().toUpperCase(Locale.ROOT);
    String name = headerText.substring(0, start) + headerText.substring(end + 1);
    return new OlapBuilderDataColumn(OlapBuilderInputType.valueOf(type), null, name.trim());
  }
}
