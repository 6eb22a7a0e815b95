package rallemex.iccube.builder.model.impl.reportquery;

import org.jetbrains.annotations.Nullable;

/**
 * A data source as the reports see it (sent as JSON): its kind and description.
 */
public class OlapReportDataSourceMeta {

  private final String type;
  @Nullable
  private final String description;

  public OlapReportDataSourceMeta(String type, @Nullable String description) {
    this.type = type;
    this.description = description;
  }
}
