/*
 * Owns a cached thread pool for MDX requests, which creates threads on demand and reuses idle
 * ones.
 */
package rallemex.iccube.olap.eval.evaluator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The threads that run the MDX requests.
 */
public class OlapMdxExecutorsManager {

  private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "mdx");
    // Daemon threads do not keep the JVM running at exit.
    thread.setDaemon(true);
    return thread;
  });

  public void shutdownNow() {
    executor.shutdownNow();
  }
}
