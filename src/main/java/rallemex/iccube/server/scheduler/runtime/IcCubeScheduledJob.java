package rallemex.iccube.server.scheduler.runtime;

import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerJobDefinition;

import org.jetbrains.annotations.Nullable;

/**
 * A job held by a scheduler: its current definition and the uuid of the latest request that ran it.
 */
public class IcCubeScheduledJob {

  public enum Status {
    SCHEDULED,
    DISABLED
  }

  private volatile IcCubeSchedulerJobDefinition<?> definition;

  @Nullable
  private volatile String latestRequestUUID;

  IcCubeScheduledJob(IcCubeSchedulerJobDefinition<?> definition) {
    this.definition = definition;
  }

  void setDefinition(IcCubeSchedulerJobDefinition<?> definition) {
    this.definition = definition;
  }

  /**
   * Scheduled while its definition is enabled.
   */
  public Status getStatus() {
    return definition.isEnabled() ? Status.SCHEDULED : Status.DISABLED;
  }

  @Nullable
  public String getLatestRequestUUID() {
    return latestRequestUUID;
  }

  /**
   * Told by the run of the job (the runner of the jobs is not part of this build) when it starts
   * its request (see the request status manager).
   */
  public void setLatestRequestUUID(String latestRequestUUID) {
    this.latestRequestUUID = latestRequestUUID;
  }
}
