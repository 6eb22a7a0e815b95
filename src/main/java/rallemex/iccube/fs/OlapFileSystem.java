package rallemex.iccube.fs;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.runtime.OlapRuntime;

import java.io.File;
import java.nio.file.Path;

/**
 * A file system rooted at a directory: every path it is given, trusted or not, resolves inside its
 * root (a leading "/" means the root itself).
 */
public class OlapFileSystem {

  private final CdVFileSystem vfs;
  private final Path root;

  private OlapFileSystem(CdVFileSystem vfs, File root) {
    this.vfs = vfs;
    this.root = root.toPath().toAbsolutePath().normalize();
  }

  public static OlapFileSystem createFileSystem(CdVFileSystem vfs, File root) {
    return new OlapFileSystem(vfs, root);
  }

  public static OlapFileSystem createLogFileSystem(OlapRuntime runtime, File logDirectory) {
    return new OlapFileSystem(runtime.getVfs(), logDirectory);
  }

  public CdVFileSystem getVfs() {
    return vfs;
  }

  /**
   * @throws CdRuntimeException when the path leads outside the root (e.g. "../x").
   */
  public OlapFile create(String untrustedPath) {
    String relative = untrustedPath.replace('\\', '/');
    while (relative.startsWith("/")) {
      relative = relative.substring(1);
    }
    Path resolved = root.resolve(relative).normalize();
    if (!resolved.startsWith(root)) {
      throw new CdRuntimeException("The path [" + untrustedPath + "] is outside of its file system");
    }
    return new OlapFile(root.relativize(resolved).toString().replace('\\', '/'), resolved.toFile());
  }

  /**
   * A file name given in a definition (e.g. an Excel data source's file) names a file of the cubes
   * directory ({@link OlapDirectories#CUBES}) under the root: on the root file system (the server
   * data directory) "sales.xlsx" gives "cubes/sales.xlsx". A name starting with "/" is a path from
   * the root and is kept. The result is a path for {@link #create(String)}, which keeps it inside
   * the root.
   */
  public String evalPropertyForCubesLocation(String fileName) {
    return fileName.startsWith("/") ? fileName : OlapDirectories.CUBES + "/" + fileName;
  }
}
