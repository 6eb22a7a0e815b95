/*
 * Writes big-endian 32-bit integers through a DataOutputStream, layered over the stream that
 * N_StorageFactIndexCompressorUtils builds for the given file. Every IOException, including those
 * from opening and closing, is rethrown as an unchecked RuntimeException.
 */
package rallemex.iccube.cluster.node.facts.storage;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class N_StorageFactIndexCompressor {
  private final DataOutputStream out;

  public N_StorageFactIndexCompressor(File hierarchyFile) {
    try {
      var underlying = new FileOutputStream(hierarchyFile);
      this.out = new DataOutputStream(N_StorageFactIndexCompressorUtils.createCompressorStream(underlying));
    } catch(IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void putInteger(int value) {
    try {
      this.out.writeInt(value);
    } catch(IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void close() {
    try {
      this.out.close();
    } catch(IOException ex) {
      throw new RuntimeException(ex);
    }
  }
}
