package rallemex.iccube.server.http;

/**
 * STAND-IN for the server's embedded HTTP server component (the servlet container that serves the
 * web clients). No HTTP server runs in this build: this stand-in serves nothing, so it holds no
 * HTTP session, and it answers the form size limit the server is configured with.
 */
public class IcCubeHttpComponent {

  private final int maxFormContentSize;

  public IcCubeHttpComponent(int maxFormContentSize) {
    this.maxFormContentSize = maxFormContentSize;
  }

  public int getSessionCount() {
    return 0;
  }

  public int getMaxFormContentSize() {
    return maxFormContentSize;
  }
}
