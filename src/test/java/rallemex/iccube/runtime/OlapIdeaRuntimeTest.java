/*
 * Checks how OlapIdeaRuntime finds the install directory from the icCube.dev.install property, and
 * that its sub-directories must exist.
 */
package rallemex.iccube.runtime;

import rallemex.common.exception.CdRuntimeException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OlapIdeaRuntimeTest {

  @AfterEach
  void clear() {
    // The property is JVM-wide, so it is cleared after each test to leave the "." default for the
    // others.
    System.clearProperty("icCube.dev.install");
  }

  /**
   * The install directory comes from its property (or "."), must exist, and its sub-directories
   * are checked.
   */
  @Test
  void installDirectories(@TempDir Path install) throws Exception {
    OlapIdeaRuntime runtime = new OlapIdeaRuntime();
    // With the property unset, the install directory is ".".
    assertEquals(new File("."), runtime.getInstallDirectory());

    System.setProperty("icCube.dev.install", install.resolve("missing").toString());
    // The same runtime instance reads the property again on each call, and fails when the
    // directory does not exist.
    assertThrows(CdRuntimeException.class, runtime::getInstallDirectory);

    System.setProperty("icCube.dev.install", install.toString());
    Files.createDirectories(install.resolve("etc/olap/cubes"));
    // Canonical files are compared, so different spellings of one directory still match.
    assertEquals(install.resolve("etc/olap/cubes").toFile().getCanonicalFile(), runtime.getInstallCubesDirectory().getCanonicalFile());
    // etc/olap/mdxQueries was not created, so asking for it fails.
    assertThrows(CdRuntimeException.class, runtime::getInstallMdxQueriesDirectory);
  }
}
