package rallemex.iccube.builder.errors;

import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors met by work that goes on past them (e.g. column discovery).
 */
public class OlapBuilderErrorManager {

  private final List<OlapBuilderErrorException> errors = new ArrayList<>();

  public synchronized void addError(IOlapBuilderErrorCode errorCode, Serializable... params) {
    OlapBuilderErrorException error = new OlapBuilderErrorException(errorCode, params);
    OlapLoggers.BUILDER.warn("[builder] " + error.getMessage());
    errors.add(error);
  }

  public synchronized List<OlapBuilderErrorException> getErrors() {
    return new ArrayList<>(errors);
  }
}
