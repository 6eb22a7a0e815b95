package rallemex.common.exception;

/**
 * An error told to the user: its code and the detail it is about (e.g. the missing parameter's
 * name, the unknown file's path).
 */
public class CdError {

  private final String code;
  private final String message;

  private CdError(Enum<?> code, String message) {
    this.code = code.name();
    this.message = message;
  }

  public static CdError create(Enum<?> code, String message) {
    return new CdError(code, message);
  }

  @Override
  public String toString() {
    return code + ": " + message;
  }
}
