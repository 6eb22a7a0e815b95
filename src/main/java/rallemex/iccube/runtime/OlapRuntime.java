package rallemex.iccube.runtime;

import rallemex.common.fs.CdVFileSystem;

import java.io.File;

/**
 * Where the server runs from: its install layout and the file system it works on.
 */
public abstract class OlapRuntime {

  private final CdVFileSystem vfs = new CdVFileSystem();

  public CdVFileSystem getVfs() {
    return vfs;
  }

  public abstract boolean isIDEA();

  public abstract File getInstallDirectory();

  public abstract File getInstallBinDirectory();

  public abstract File getInstallCubesDirectory();

  public abstract File getInstallMdxQueriesDirectory();

  public abstract File getInstallPluginsDirectory();

  public abstract File getInstallUxDirectory();

  public abstract File getInstallHelpDirectory();

  public abstract boolean requiresLoginPage();

  public abstract File getWebDashboardsKit();
}
