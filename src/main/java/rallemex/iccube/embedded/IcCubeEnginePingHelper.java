package rallemex.iccube.embedded;

import java.util.concurrent.ScheduledExecutorService;

import org.jetbrains.annotations.Nullable;

public abstract class IcCubeEnginePingHelper {

  /**
   * The thread of the periodic pings, once started; stopped with the engine.
   */
  @Nullable
  public static volatile ScheduledExecutorService scheduler;
}
