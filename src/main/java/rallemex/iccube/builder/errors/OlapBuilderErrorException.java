package rallemex.iccube.builder.errors;

import rallemex.common.exception.CdRuntimeException;

import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * A builder error: its code and parameters (e.g. the file and sheet names), which also make its
 * message, e.g. "EXCEL_SHEET_NOT_FOUND [Sales, sales.xlsx]".
 */
public class OlapBuilderErrorException extends CdRuntimeException {

  private final IOlapBuilderErrorCode errorCode;

  public OlapBuilderErrorException(IOlapBuilderErrorCode errorCode, Serializable... params) {
    this((Throwable) null, errorCode, params);
  }

  public OlapBuilderErrorException(@Nullable Throwable cause, IOlapBuilderErrorCode errorCode, Serializable... params) {
    super(errorCode.name() + " " + Arrays.toString(params), cause);
    this.errorCode = errorCode;
  }

  public IOlapBuilderErrorCode getErrorCode() {
    return errorCode;
  }
}
