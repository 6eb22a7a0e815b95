package rallemex.iccube.embedded;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public abstract class IcCubeEngineHelper {

  public static final String LOG_DIRECTORY_PROPERTY = "olap.logDirectory";

  /**
   * The directory of the server's log files, when set ({@value #LOG_DIRECTORY_PROPERTY}).
   */
  @Nullable
  public static File getLogDirectory() {
    String directory = System.getProperty(LOG_DIRECTORY_PROPERTY);
    return directory == null ? null : new File(directory);
  }
}
