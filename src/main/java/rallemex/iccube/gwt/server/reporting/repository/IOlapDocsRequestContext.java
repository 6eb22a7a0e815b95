package rallemex.iccube.gwt.server.reporting.repository;

/**
 * Who asks the docs repository: the user (whose own folder is "myDrive") and whether the user
 * administers the documents of every user.
 */
public interface IOlapDocsRequestContext {

  String getUserName();

  boolean isDocAdministrator();
}
