/*
 * Writes two index files of native-order ints into the fixed directory that
 * N_StorageFactIndexCompressorShell.main reads. It captures what main prints to standard output
 * and checks the per-file statistics and the totals. The expected numbers are derived from the
 * ints written below.
 */
package rallemex.iccube.cluster.node.facts.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class N_StorageFactIndexCompressorShellTest {

  private static void write(File dir, String name, int... ints) throws IOException {
    // Each int takes 4 bytes, in the platform's native byte order.
    ByteBuffer bb = ByteBuffer.allocate(4 * ints.length).order(ByteOrder.nativeOrder());
    bb.asIntBuffer().put(ints);
    Files.write(new File(dir, name).toPath(), bb.array());
  }

  @Test
  void mainLogsEachFileAndTotals() throws IOException {
    // The directory main reads.
    File dir = new File("/tmp/ic3/ECRS8g/ECRS Data Warehouse.Sales");
    // Emptying the directory first leaves only the two files below for main to read, so the totals
    // depend on them alone.
    dir.mkdirs();
    for (File old : dir.listFiles()) {
      old.delete();
    }
    // header: magic, version, hierarchy, last-level indexing, batch type; then batches: count, values
    write(dir, "h0.idx", 7, 1, 0, 1, 2, 3, 10, 20, 30, 2, 20, 1000, 1, 10);
    // h1 holds 8 ints. Its one batch of -4 and 4 gives diff 8, which needs 4 bits.
    write(dir, "h1.idx", 7, 1, 1, 0, 2, 2, -4, 4);

    PrintStream stdout = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // main prints to System.out, so the stream is swapped for one backed by a byte array.
    // Restoring it in finally keeps later output visible even if main throws.
    System.setOut(new PrintStream(captured, true));
    try {
      N_StorageFactIndexCompressorShell.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }

    String log = captured.toString();
    assertTrue(log.contains("reading h0.idx int:14"), log);
    assertTrue(log.contains("min-max : 10-1000 diff:990 bits:10"), log);
    assertTrue(log.contains("uniques : 4"), log);
    assertTrue(log.contains("reading h1.idx int:8"), log);
    assertTrue(log.contains("min-max : -4-4 diff:8 bits:4"), log);
    // The raw size is (14 + 8) ints × 4 bytes = 88 B.
    assertTrue(log.contains("raw size : 88 B"), log);
    assertTrue(log.contains("algo : LZ4"), log);
  }
}
