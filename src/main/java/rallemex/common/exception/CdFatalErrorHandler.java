package rallemex.common.exception;

import rallemex.iccube.olap.loggers.OlapLoggers;

/**
 * Handles an error the process cannot survive: logs it and ends the process with the given status.
 */
public class CdFatalErrorHandler {

  public void handle(String message, int status) {
    OlapLoggers.GENERAL.fatal("[fatal] " + message + " (exit status " + status + ")");
    System.exit(status);
  }
}
