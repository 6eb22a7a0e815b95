package rallemex.iccube.gwt.server.reporting.errors;

import rallemex.common.exception.CdException;

/**
 * A docs repository request that fails: its code and message.
 */
public class OlapDocsErrorException extends CdException {

  public enum Code {
    /**
     * No document at the path.
     */
    NOT_FOUND,
    /**
     * The path leads where the user may not go (e.g. the folder of another user).
     */
    ACCESS_DENIED,
    /**
     * The path names no root of the repository, or leads outside of it.
     */
    INVALID_PATH,
    IO_ERROR
  }

  private final Code code;

  public OlapDocsErrorException(Code code, String message) {
    super(message);
    this.code = code;
  }

  public OlapDocsErrorException(Code code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public Code getCode() {
    return code;
  }
}
