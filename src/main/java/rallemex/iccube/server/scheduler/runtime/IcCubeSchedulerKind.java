package rallemex.iccube.server.scheduler.runtime;

import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerAlertJobDefinition;
import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerJobDefinition;

/**
 * The kinds of scheduled jobs, one scheduler each.
 */
public enum IcCubeSchedulerKind {
  ALERTS(IcCubeSchedulerAlertJobDefinition.class);

  private final Class<? extends IcCubeSchedulerJobDefinition<?>> definitionClass;

  IcCubeSchedulerKind(Class<? extends IcCubeSchedulerJobDefinition<?>> definitionClass) {
    this.definitionClass = definitionClass;
  }

  /**
   * The class of the job definitions (stored as XML).
   */
  public Class<? extends IcCubeSchedulerJobDefinition<?>> getDefinitionClass() {
    return definitionClass;
  }

  /**
   * A new job definition of this kind.
   */
  public IcCubeSchedulerJobDefinition<?> newDefinition() {
    try {
      return definitionClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException("cannot create a [" + this + "] job definition", ex);
    }
  }
}
