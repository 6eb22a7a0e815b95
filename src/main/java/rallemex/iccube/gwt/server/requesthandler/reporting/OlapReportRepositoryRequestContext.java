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

  /**
   * @param clientVersion the version of the client (the repository answers every version alike).
   * @param userName      ignored (the callers pass null): "myDrive" is the folder of the request's
   *                      user.
   */
  public OlapReportRepositoryRequestContext(IcCubeServerRequestContext requestContext, @Nullable CdVersion clientVersion, @Nullable String userName) {
    this.requestContext = requestContext;
  }

  @Override
  public String getUserName() {
    return requestContext.getOlapEngineRequestContext().getUserName();
  }

  @Override
  public boolean isDocAdministrator() {
    return requestContext.isDocAdministrator();
  }
}
