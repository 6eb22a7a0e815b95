package rallemex.iccube.pub.authentication;

import org.jetbrains.annotations.Nullable;

/**
 * Authenticates the users of the server.
 */
public interface IOlapAuthenticationService {

  /**
   * Where the web clients go once the user logged out; null for the server's login page.
   */
  @Nullable
  String getLogoutRedirectUrl();
}
