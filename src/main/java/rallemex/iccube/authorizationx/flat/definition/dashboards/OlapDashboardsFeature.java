package rallemex.iccube.authorizationx.flat.definition.dashboards;

/**
 * Features of the dashboards editor that a role may be denied; the names are the definition lines.
 */
public enum OlapDashboardsFeature {
  DataSources,
  Widgets,
  WidgetTemplates,
  PageComponents,
  Themes,
  Localizations
}
