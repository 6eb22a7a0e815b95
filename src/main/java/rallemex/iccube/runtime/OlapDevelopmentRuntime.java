package rallemex.iccube.runtime;

import java.util.Locale;

/**
 * A runtime started from the sources rather than from an installed server.
 */
public abstract class OlapDevelopmentRuntime extends OlapRuntime {

  public boolean isLinux() {
    return osName().contains("linux");
  }

  public boolean isDad() {
    return osName().startsWith("mac");
  }

  private static String osName() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
  }
}
