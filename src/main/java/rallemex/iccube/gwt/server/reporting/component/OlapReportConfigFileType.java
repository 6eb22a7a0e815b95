package rallemex.iccube.gwt.server.reporting.component;

/**
 * The format of the reporting configuration file the web clients load.
 */
public enum OlapReportConfigFileType {
  JSON,
  JAVASCRIPT
}
