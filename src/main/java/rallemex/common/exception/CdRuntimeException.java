/*
 * Unchecked exception carrying a message and, optionally, the cause that led to it.
 */
package rallemex.common.exception;

/**
 * Unchecked exception of the common layer.
 */
public class CdRuntimeException extends RuntimeException {

  public CdRuntimeException(String message) {
    super(message);
  }

  public CdRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Same as the (message, cause) constructor, with the arguments given in the other order.
   */
  public CdRuntimeException(Throwable cause, String message) {
    super(message, cause);
  }
}
