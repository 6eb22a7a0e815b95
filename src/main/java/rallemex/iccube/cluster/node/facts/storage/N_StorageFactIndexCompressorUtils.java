/*
 * Wraps streams for compressing and decompressing fact-index data, choosing LZ4 or GZIP from the
 * single COMPRESSION constant. Data must be read back under the same setting it was written with,
 * because the two formats differ.
 */
package rallemex.iccube.cluster.node.facts.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;
import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

public class N_StorageFactIndexCompressorUtils {

  public enum Compression {

    LZ4, GZIP

  }

  static final Compression COMPRESSION = Compression.LZ4;

  public static OutputStream createCompressorStream(OutputStream out) throws IOException {
    if (COMPRESSION.equals(Compression.LZ4)) {
      LZ4Factory LZ4 = LZ4Factory.fastestInstance();
      // High-compression LZ4 at level 6 with 1 MiB blocks spends more time compressing to get
      // smaller output; decompression speed is unaffected.
      LZ4Compressor LZ4_COMPRESSOR = LZ4.highCompressor(6);
      int LZ4_BLOCK_SIZE = 1024 * 1024;
      return new LZ4BlockOutputStream(out, LZ4_BLOCK_SIZE, LZ4_COMPRESSOR);

    } else if (COMPRESSION.equals(Compression.GZIP)) {
      int GZIP_BUF_SIZE = 512;
      // GZIP favours speed here, with BEST_SPEED and a 512-byte internal buffer.
      int GZIP_COMPRESSION_LEVEL = Deflater.BEST_SPEED;
      int GZIP_STRATEGY = Deflater.DEFAULT_STRATEGY;
      return new GZIPCompressorStream(out, GZIP_BUF_SIZE, GZIP_COMPRESSION_LEVEL, GZIP_STRATEGY);
    }

    throw new RemoteException("internal error: unexpected compression " + COMPRESSION);
  }

  public static InputStream createInflaterStream(InputStream in) throws IOException {
    if (COMPRESSION.equals(Compression.LZ4)) {
      LZ4Factory LZ4 = LZ4Factory.fastestInstance();
      LZ4FastDecompressor LZ4_DECOMPRESSOR = LZ4.fastDecompressor();
      return new LZ4BlockInputStream(in, LZ4_DECOMPRESSOR);

    } else if (COMPRESSION.equals(Compression.GZIP)) {
      return new GZIPInputStream(in);
    }

    throw new RemoteException("internal error: unexpected compression " + COMPRESSION);
  }

  /**
   * Sets level and strategy on the inherited Deflater def right after construction, before any
   * data is written.
   */
  static class GZIPCompressorStream extends GZIPOutputStream {

    public GZIPCompressorStream(OutputStream out, int bufSize, int level, int strategy) throws IOException {
      super(out, bufSize);
      def.setLevel(level);
      def.setStrategy(strategy);
    }

  }

}
