package rallemex.iccube.gwt.server.reporting.repository.gizmos;

/**
 * The kinds of documents the reporting editors save, each in its own tree of the docs repository.
 */
public enum OlapDocsGizmoEntityType {
  DASHBOARD("dashboards"),
  APPLICATION("applications"),
  GADGET("gadgets"),
  QUERY("queries");

  private final String directory;

  OlapDocsGizmoEntityType(String directory) {
    this.directory = directory;
  }

  /**
   * The directory of the tree, under the docs directory.
   */
  public String getDirectory() {
    return directory;
  }
}
