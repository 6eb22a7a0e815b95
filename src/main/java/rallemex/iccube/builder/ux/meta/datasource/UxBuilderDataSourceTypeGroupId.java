package rallemex.iccube.builder.ux.meta.datasource;

/**
 * The groups the UX lists the data source types in.
 */
public enum UxBuilderDataSourceTypeGroupId {
  dsTypeGroupFiles,
}
