package rallemex.common.exception;

/**
 * Checked exception of the common layer.
 */
public class CdException extends Exception {

  public CdException(String message) {
    super(message);
  }

  public CdException(String message, Throwable cause) {
    super(message, cause);
  }
}
