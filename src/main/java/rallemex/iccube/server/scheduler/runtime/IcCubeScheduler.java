package rallemex.iccube.server.scheduler.runtime;

/**
 * Runs the scheduled jobs of one kind.
 */
public class IcCubeScheduler {
}
