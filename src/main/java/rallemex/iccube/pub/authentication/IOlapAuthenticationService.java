package rallemex.iccube.pub.authentication;

/**
 * Authenticates the users of the server.
 */
public interface IOlapAuthenticationService {
}
