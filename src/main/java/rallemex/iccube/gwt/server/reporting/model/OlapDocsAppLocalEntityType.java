package rallemex.iccube.gwt.server.reporting.model;

import org.jetbrains.annotations.Nullable;

/**
 * The documents an application keeps of its own (in its folder of the applications tree), each
 * stored as "name.icc-id".
 */
public enum OlapDocsAppLocalEntityType {
  THEME("theme", "Theme"),
  WIDGET_TEMPLATE("widgetTemplate", "Widget Template"),
  LOCALIZATION("localization", "Localization"),
  DATA_SOURCE("dataSource", "Data Source");

  private final String id;
  private final String caption;

  OlapDocsAppLocalEntityType(String id, String caption) {
    this.id = id;
    this.caption = caption;
  }

  public String id() {
    return id;
  }

  public String caption() {
    return caption;
  }

  /**
   * The type of that id; null when none.
   */
  @Nullable
  public static OlapDocsAppLocalEntityType fromId(String id) {
    for (OlapDocsAppLocalEntityType type : values()) {
      if (type.id.equals(id)) {
        return type;
      }
    }
    return null;
  }
}
