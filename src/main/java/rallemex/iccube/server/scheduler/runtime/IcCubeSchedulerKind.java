package rallemex.iccube.server.scheduler.runtime;

/**
 * The kinds of scheduled jobs, one scheduler each.
 */
public enum IcCubeSchedulerKind {
  ALERTS
}
