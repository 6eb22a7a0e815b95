package rallemex.iccube.olap.eval.set;

import rallemex.iccube.olap.schema.OlapSchema;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A named set declared on a cube of a schema; its caption and description are localized by the
 * schema (unique name "[set name]"), else the name and the declared description.
 */
public class OlapSetDeclaration {

  private final String setName;
  private final String cubeName;
  @Nullable
  private final String displayFolder;
  @Nullable
  private final String description;

  public OlapSetDeclaration(String setName, String cubeName, @Nullable String displayFolder, @Nullable String description) {
    this.setName = setName;
    this.cubeName = cubeName;
    this.displayFolder = displayFolder;
    this.description = description;
  }

  public String getSetName() {
    return setName;
  }

  public String getCubeName() {
    return cubeName;
  }

  @Nullable
  public String getDisplayFolder() {
    return displayFolder;
  }

  public String getSetCaption(Locale locale, OlapSchema schema) {
    return schema.getLocalization().getCaptionEx(locale, "[" + setName + "]", setName);
  }

  @Nullable
  public String getSetDescription(Locale locale, OlapSchema schema) {
    return description;
  }
}
