package rallemex.common.fs;

import rallemex.common.exception.CdRuntimeException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The file system the server works on: every change to the server's own directories goes through
 * it.
 */
public class CdVFileSystem {

  /**
   * The name of the folders that keep the earlier revisions of the files beside them.
   */
  public static final String REV_FOLDER = ".rev";

  /**
   * @return the directory, once checked that it exists as a directory.
   */
  public static File assertDirectory(String name, File directory) {
    if (!directory.isDirectory()) {
      throw new CdRuntimeException("The " + name + " directory [" + directory.getAbsolutePath() + "] does not exist or is not a directory!");
    }
    return directory;
  }

  /**
   * @return the path of the file relative to the directory, e.g. "a/b.txt" ("" for the directory).
   */
  public static File toRelativePath(File directory, File file) {
    Path base = directory.toPath().toAbsolutePath().normalize();
    return new File(base.relativize(file.toPath().toAbsolutePath().normalize()).toString());
  }

  public static boolean isRevFolder(File file) {
    return file.isDirectory() && REV_FOLDER.equals(file.getName());
  }

  /**
   * Deletes the content of the directory (not the directory itself); a missing directory is created.
   */
  public void empty(File directory) {
    Path root = directory.toPath();
    try {
      if (!Files.exists(root)) {
        Files.createDirectories(root);
        return;
      }
      try (Stream<Path> all = Files.walk(root)) {
        for (Path path : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
          if (!path.equals(root)) {
            Files.delete(path);
          }
        }
      }
    } catch (IOException ex) {
      throw new CdRuntimeException("Could not empty the directory [" + directory.getAbsolutePath() + "]", ex);
    }
  }
}
