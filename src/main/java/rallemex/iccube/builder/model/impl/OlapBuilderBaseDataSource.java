package rallemex.iccube.builder.model.impl;

import rallemex.iccube.builder.model.impl.reportquery.OlapReportDataSourceMeta;

import org.jetbrains.annotations.Nullable;

/**
 * A data source of a schema: its name and description.
 */
public abstract class OlapBuilderBaseDataSource<C> {

  private final String name;
  @Nullable
  private final String description;

  protected OlapBuilderBaseDataSource(String name, @Nullable String description) {
    this.name = name;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  /**
   * What the reports are told of the source: its kind and description.
   */
  public OlapReportDataSourceMeta getReportDataSourceMeta() {
    return new OlapReportDataSourceMeta(getClass().getSimpleName(), description);
  }
}
