/*
 * Checks that BAOS_counter counts every byte written to it, through a wrapping DataOutputStream or
 * directly, and reports the total as both size and capacity until reset.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class BAOS_counterTest {

  @Test
  void countsEveryByteWritten() throws IOException {
    BAOS_counter counter = new BAOS_counter(0);
    try (DataOutputStream out = new DataOutputStream(counter)) {
      out.writeInt(1);
      out.writeLong(2);
      out.write(new byte[5], 1, 3);
      out.write(7);
    }
    counter.writeBytes(new byte[4]);
    // The total is 4 (int) + 8 (long) + 3 (slice) + 1 (byte) through the stream, plus 4 written
    // after the stream is closed: 20.
    assertEquals(20, counter.size());
    assertEquals(20, counter.capacity());

    counter.reset();
    assertEquals(0, counter.capacity());
  }
}
