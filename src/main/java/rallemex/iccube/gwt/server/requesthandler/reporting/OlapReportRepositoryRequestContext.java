package rallemex.iccube.gwt.server.requesthandler.reporting;

import rallemex.common.version.CdVersion;
import rallemex.iccube.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.iccube.server.request.request.common.IcCubeServerRequestContext;

import org.jetbrains.annotations.Nullable;

/**
 * A server request as the docs repository sees it.
 */
public class OlapReportRepositoryRequestContext implements IOlapDocsRequestContext {

  private final IcCubeServerRequestContext requestContext;
  @Nullable
  private final String userName;

  /**
   * @param clientVersion the version of the client (the repository answers every version alike).
   * @param userName      the user whose folder is "myDrive"; null for the request's user.
   */
  public OlapReportRepositoryRequestContext(IcCubeServerRequestContext requestContext, @Nullable CdVersion clientVersion, @Nullable String userName) {
    this.requestContext = requestContext;
    this.userName = userName;
  }

  @Override
  public String getUserName() {
    return userName != null ? userName : requestContext.getOlapEngineRequestContext().getUserName();
  }

  @Override
  public boolean isDocAdministrator() {
    return requestContext.isDocAdministrator();
  }
}
