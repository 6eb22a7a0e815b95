/*
 * Round-trips a fixed random sequence of ints through two compression paths. One path is
 * N_StorageFactIndexCompressor writing a file, read back through the LZ4 inflater stream. The
 * other is a DataOutputStream over GZIPCompressorStream, read back by the JDK's GZIPInputStream.
 * Both paths share the same read-back check.
 */
package rallemex.iccube.cluster.node.facts.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class N_StorageFactIndexCompressorTest {

  // 300,000 ints: more than one 1 MiB LZ4 block.
  private static final int[] INTS = new Random(7).ints(300_000, -5000, 5000).toArray();

  /**
   * Reads exactly INTS.length big-endian ints and compares them in order. The final -1 proves that
   * nothing follows the last int.
   */
  private static void assertReadsBack(InputStream inflater) throws IOException {
    try (DataInputStream in = new DataInputStream(inflater)) {
      int[] read = new int[INTS.length];
      for (int ii = 0; ii < read.length; ii++) {
        read[ii] = in.readInt();
      }
      assertArrayEquals(INTS, read);
      assertEquals(-1, in.read());
    }
  }

  @Test
  void intsComeBackThroughLz4(@TempDir Path dir) throws IOException {
    File file = dir.resolve("hierarchy.idx").toFile();
    N_StorageFactIndexCompressor compressor = new N_StorageFactIndexCompressor(file);
    for (int value : INTS) {
      compressor.putInteger(value);
    }
    // Closing the compressor is needed before reading, so that the last partial block reaches the
    // file.
    compressor.close();

    assertReadsBack(N_StorageFactIndexCompressorUtils.createInflaterStream(new FileInputStream(file)));
  }

  @Test
  void intsComeBackThroughGzip() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the try block closes the compressor stream, which completes the gzip data before it
    // is read.
    try (DataOutputStream out = new DataOutputStream(new N_StorageFactIndexCompressorUtils.GZIPCompressorStream(bytes, 512, Deflater.BEST_SPEED, Deflater.DEFAULT_STRATEGY))) {
      for (int value : INTS) {
        out.writeInt(value);
      }
    }

    // A plain JDK GZIPInputStream decodes the output, so the bytes must form standard gzip.
    assertReadsBack(new GZIPInputStream(new ByteArrayInputStream(bytes.toByteArray())));
  }
}
