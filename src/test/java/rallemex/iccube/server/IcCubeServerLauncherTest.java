/*
 * Builds an install tree with content, a properties file naming the data directory, and a stale
 * temporary file. It then runs IcCubeServerLauncher in a child JVM and checks the outcome. The
 * process must end with status 254, and its combined output must hold the error. The data
 * directory must have lost its stale temp file and received the install content, minus hidden
 * entries.
 */
package rallemex.iccube.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IcCubeServerLauncherTest {

  /**
   * The launcher prepares the directories, the licence check refuses and the process ends with
   * status 254 after logging the refusal with the server version; the install content is copied
   * without its hidden entries.
   */
  @Test
  void startEndsOnTheLicenceRefusal(@TempDir Path install) throws Exception {
    Files.createDirectories(install.resolve("etc/olap/bin"));
    Files.createDirectories(install.resolve("etc/olap/cubes"));
    Files.createDirectories(install.resolve("etc/olap/mdxQueries/Sales/.rev"));
    Files.writeString(install.resolve("etc/olap/mdxQueries/Sales/top.icc-mdx"), "{}");
    Files.writeString(install.resolve("etc/olap/mdxQueries/Sales/.rev/top.icc-mdx.1"), "{}");
    Files.writeString(install.resolve("etc/olap/mdxQueries/.hidden"), "x");
    Files.writeString(install.resolve("etc/olap/cubes/sales.xml"), "<schema/>");
    // dataDirectory=data resolves under the install directory, which is where the later checks
    // look.
    Files.writeString(install.resolve("etc/olap/bin/server.properties"), "dataDirectory=data\n");
    // A file already in data/tmp must be gone after the launch.
    Path leftOver = install.resolve("data/tmp/left-over.txt");
    Files.createDirectories(leftOver.getParent());
    Files.writeString(leftOver, "x");

    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // The launcher ends its own process with a status, so it runs in a separate JVM with the
    // test's class path and the install property.
    Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-DicCube.dev.install=" + install,
            IcCubeServerLauncher.class.getName()).redirectErrorStream(true).start();
    // All output is read before waiting, so a full pipe cannot block the child. waitFor returns
    // false if the child is still running after 60 seconds.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));

    // The child's output is the failure message, so a wrong status shows what the launcher logged.
    assertEquals(254, process.exitValue(), output);
    assertTrue(output.contains("ERROR") && output.contains("8.4.6"), output);
    assertFalse(Files.exists(leftOver));
    assertTrue(Files.isRegularFile(install.resolve("data/cubes/sales.xml")));
    // data/roles is created even though the install has no roles folder.
    assertTrue(Files.isDirectory(install.resolve("data/roles")));
    // hidden entries of the install content, and all below a hidden folder, are not copied
    assertTrue(Files.isRegularFile(install.resolve("data/mdxQueries/Sales/top.icc-mdx")));
    assertFalse(Files.exists(install.resolve("data/mdxQueries/Sales/.rev")));
    assertFalse(Files.exists(install.resolve("data/mdxQueries/.hidden")));
  }
}
