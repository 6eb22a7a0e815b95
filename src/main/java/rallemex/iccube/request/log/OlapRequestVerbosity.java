package rallemex.iccube.request.log;

/**
 * The logging level a request's info carries: normal or verbose.
 */
public enum OlapRequestVerbosity {
  NORMAL,
  VERBOSE
}
