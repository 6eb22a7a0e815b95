package rallemex.iccube.authorization.permissions.common;

import rallemex.common.exception.CdException;

/**
 * The user's role does not allow what a request asks.
 */
public class OlapRoleAuthorizationException extends CdException {

  public OlapRoleAuthorizationException(String message) {
    super(message);
  }
}
