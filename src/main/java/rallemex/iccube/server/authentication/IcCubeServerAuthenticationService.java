/*
 * Answers the logout redirect by reading the server properties on each call, so a changed property
 * is seen without a new instance.
 */
package rallemex.iccube.server.authentication;

import rallemex.iccube.pub.authentication.IOlapAuthenticationService;
import rallemex.iccube.server.configuration.IcCubeServerProperties;

import org.jetbrains.annotations.Nullable;

/**
 * The authentication of the server as its settings define it ({@code authentication.logoutRedirectUrl}).
 */
public class IcCubeServerAuthenticationService implements IOlapAuthenticationService {

  private final IcCubeServerProperties properties;

  public IcCubeServerAuthenticationService(IcCubeServerProperties properties) {
    this.properties = properties;
  }

  @Nullable
  @Override
  public String getLogoutRedirectUrl() {
    // When this gives null, clients go to the server's login page.
    return properties.getNullableProperty("authentication.logoutRedirectUrl");
  }
}
