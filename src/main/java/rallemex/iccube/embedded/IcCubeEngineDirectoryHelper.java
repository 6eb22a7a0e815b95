/*
 * Creates the server's data sub-directories at startup. Each public set-up method names one
 * directory and passes it to setUpDirectory, with install content only for cubes and MDX queries.
 * setUpDirectory returns at once when the directory exists, so install content is copied only on
 * the first start and later edits are never overwritten. The copy keeps the install tree's
 * relative layout and leaves out hidden entries.
 */
package rallemex.iccube.embedded;

import rallemex.common.exception.CdException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.runtime.OlapRuntime;
import rallemex.iccube.server.configuration.IcCubeServerConfiguration;
import rallemex.iccube.ux.builder.service.UxBuilderSchemaService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Prepares the directories of the server under its data directory. The cubes and MDX queries
 * directories start with the content of the install's ones.
 */
public abstract class IcCubeEngineDirectoryHelper {

  /**
   * The tenants, users, roles, web-pub and builder directories get no install content, so they
   * start empty.
   */
  public static void setUpTenantsDirectory(OlapRuntime runtime, IcCubeServerConfiguration configuration) throws CdException {
    setUpDirectory(configuration, OlapDirectories.TENANTS, null);
  }

  public static void setUpUsersDirectory(OlapRuntime runtime, IcCubeServerConfiguration configuration) throws CdException {
    setUpDirectory(configuration, OlapDirectories.USERS, null);
  }

  public static void setUpRolesDirectory(OlapRuntime runtime, IcCubeServerConfiguration configuration) throws CdException {
    setUpDirectory(configuration, OlapDirectories.ROLES, null);
  }

  public static void setUpWebPubDirectory(OlapRuntime runtime, IcCubeServerConfiguration configuration) throws CdException {
    setUpDirectory(configuration, OlapDirectories.WEB_PUB, null);
  }

  /**
   * Cubes start with a copy of the runtime's install cubes directory, and MDX queries below do the
   * same with the install MDX queries directory.
   */
  public static void setUpCubesDirectory(OlapRuntime runtime, IcCubeServerConfiguration configuration) throws CdException {
    setUpDirectory(configuration, OlapDirectories.CUBES, runtime.getInstallCubesDirectory());
  }

  public static void setUpMdxQueriesDirectory(OlapRuntime runtime, IcCubeServerConfiguration configuration) throws CdException {
    setUpDirectory(configuration, OlapDirectories.MDX_QUERIES, runtime.getInstallMdxQueriesDirectory());
  }

  public static void setUpBuilderDirectory(CdVFileSystem vfs, IcCubeServerConfiguration configuration, OlapEngineComponent component, UxBuilderSchemaService service) throws CdException {
    setUpDirectory(configuration, OlapDirectories.BUILDER, null);
  }

  /**
   * Creates the directory when missing, with the install content when given: an entry whose path
   * below that content holds a hidden part (a name starting with a dot) is not copied.
   */
  private static void setUpDirectory(IcCubeServerConfiguration configuration, String name, File installContent) throws CdException {
    Path directory = new File(configuration.getDataDirectory(), name).toPath();
    // Any existing directory counts as done, even an empty one. A regular file with this name is
    // not a directory, so createDirectories then fails and surfaces as the CdException below.
    if (Files.isDirectory(directory)) {
      return;
    }
    OlapLoggers.GENERAL.info("[startup] setting up the " + name + " directory [" + directory.toAbsolutePath() + "]");
    try {
      Files.createDirectories(directory);
      if (installContent == null) {
        return;
      }
      Path from = installContent.toPath();
      // Files.walk lists the start first and each directory before its entries, so the
      // createDirectories branch runs before files are copied into it; the try block closes the
      // walk.
      try (Stream<Path> paths = Files.walk(from)) {
        for (Path path : (Iterable<Path>) paths::iterator) {
          Path relative = from.relativize(path);
          // The start relativizes to an empty path and is skipped. For example,
          // 'sales/.draft/a.xml' is skipped because one of its parts starts with a dot.
          if (relative.toString().isEmpty() || isHidden(relative)) {
            continue;
          }
          Path to = directory.resolve(relative.toString());
          if (Files.isDirectory(path)) {
            Files.createDirectories(to);
          } else {
            Files.copy(path, to);
          }
        }
      }
    } catch (IOException ex) {
      throw new CdException("Could not set up the " + name + " directory [" + directory.toAbsolutePath() + "]", ex);
    }
  }

  /**
   * Every name element is checked, not only the last: 'a.b/c' is not hidden because its dot is not
   * leading, while '.git/config' is.
   */
  private static boolean isHidden(Path relative) {
    for (Path part : relative) {
      if (part.toString().startsWith(".")) {
        return true;
      }
    }
    return false;
  }
}
