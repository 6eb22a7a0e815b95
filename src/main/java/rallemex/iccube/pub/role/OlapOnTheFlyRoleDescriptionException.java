package rallemex.iccube.pub.role;

/**
 * An on-the-fly role description that cannot be used, for the user named.
 */
public class OlapOnTheFlyRoleDescriptionException extends Exception {

  private final String userName;

  public OlapOnTheFlyRoleDescriptionException(String userName, String message) {
    super("on-the-fly role of user [" + userName + "] : " + message);
    this.userName = userName;
  }

  public String getUserName() {
    return userName;
  }
}
