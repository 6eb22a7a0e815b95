package rallemex.iccube.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file of an {@link OlapFileSystem}: its path relative to the root and the file underneath.
 */
public class OlapFile {

  private final String path;
  private final File underlying;

  OlapFile(String path, File underlying) {
    this.path = path;
    this.underlying = underlying;
  }

  /**
   * The path relative to the root of its file system ("" for the root), with "/" separators.
   */
  public String getPath() {
    return path;
  }

  public File __getUnderlying() {
    return underlying;
  }

  public String getUnderlyingAbsolutePathForUserError() {
    return underlying.getAbsolutePath();
  }

  public InputStream createInputStream() throws IOException {
    return new FileInputStream(underlying);
  }
}
