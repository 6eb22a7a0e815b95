package rallemex.iccube.builder.model.impl.reportquery;

import org.jetbrains.annotations.Nullable;

/**
 * A data source as the reports see it (sent as JSON): its kind, the kind's caption and its
 * description.
 */
public class OlapReportDataSourceMeta {

  private final String type;
  private final String typeCaption;
  @Nullable
  private final String description;

  public OlapReportDataSourceMeta(String type, String typeCaption, @Nullable String description) {
    this.type = type;
    this.typeCaption = typeCaption;
    this.description = description;
  }
}
