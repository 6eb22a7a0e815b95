/*
 * Benchmarks compression of fact-index files. Each file in a schema's facts directory is read as
 * native-order 32-bit integers, and its header and batch statistics are logged. The whole file is
 * then compressed into memory with the algorithm chosen by COMPRESSION. Sizes and elapsed times
 * add up over all files into totals that are logged at the end; the timers are static, so they
 * keep growing across repeated testSchema calls in one JVM. The uncompress and compare path
 * decodes a compressed copy and checks it integer by integer against a fresh read of the file.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.common.utils.CdLog4jUtils;
import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;
import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

public class N_StorageFactIndexCompressorShell {

  static final boolean UNCOMPRESS = false;
  static final boolean COMPARE = true;

  static final LZ4Factory LZ4 = LZ4Factory.fastestInstance();
  static final LZ4Compressor LZ4_COMPRESSOR = LZ4.fastCompressor();
  /**
   * LZ4 blocks written by the fastest-instance compressor are read with a decompressor from the
   * safe instance; both use the same block format, so they interoperate.
   */
  static final LZ4FastDecompressor LZ4_DECOMPRESSOR = LZ4Factory.safeInstance().fastDecompressor();
  /**
   * Each LZ4 block holds up to 1 MiB of input before it is compressed and emitted.
   */
  static final int LZ4_BLOCK_SIZE = 1024 * 1024;

  static final int GZIP_BUF_SIZE = 512;
  static final int GZIP_COMPRESSION_LEVEL = Deflater.DEFAULT_COMPRESSION;
  static final int GZIP_STRATEGY = Deflater.DEFAULT_STRATEGY;

  static final Compression COMPRESSION = Compression.LZ4;

  static long compressorMS = 0;
  static long decompressorMS = 0;

  public static void main(String[] args) throws IOException {
    CdLog4jUtils.configure();
    testSchema("ECRS8g", "ECRS Data Warehouse.Sales");

  }

  private static void testSchema(String schema, String facts) throws IOException {
    File factsF = new File("/tmp/ic3/" + schema + "/" + facts);
    // Files are processed in sorted order so the per-file log lines are stable; if the directory
    // is missing, listFiles returns null and Arrays.stream throws.
    List<File> hierarchyFiles = Arrays.stream(factsF.listFiles()).sorted().toList();

    long totalRawSize = 0l;
    long totalCompressedSize = 0L;
    for (File hierarchyFile : hierarchyFiles) {
      // Each file is a flat array of 4-byte integers; a length not divisible by 4 drops the
      // trailing bytes from the count, e.g. 4,002 bytes gives 1,000.
      long expectedIntegerCount = hierarchyFile.length() / 4;
      OlapLoggers.GENERAL.warn(String.format("reading %s int:%s", hierarchyFile.getName(), CdStringUtils.formatNice(expectedIntegerCount)));
      stats(expectedIntegerCount, hierarchyFile);
      try (FileInputStream in = new FileInputStream(hierarchyFile)
      ) {
        if (!UNCOMPRESS) {
          long compressorStartMS = System.currentTimeMillis();

          // The compressed output is kept in memory so its size can be read from
          // compressed.size().
          ByteArrayOutputStream compressed = new ByteArrayOutputStream();
          // Closing the compressor flushes the last LZ4 block or the GZIP trailer, so the size is
          // taken only after this block ends.
          try (
            OutputStream out = createCompressorStream(compressed)
          ) {
            byte[] buffer = new byte[4 * 1024];

            int read;
            while ((read = in.read(buffer)) != -1) {
              out.write(buffer, 0, read);
            }
          }
          compressorMS += (System.currentTimeMillis() - compressorStartMS);

          OlapLoggers.GENERAL.debug(String.format(">> raw:%s zip:%s", CdSizeUtils.format(hierarchyFile.length()), CdSizeUtils.format(compressed.size())));
          totalRawSize += hierarchyFile.length();
          totalCompressedSize += compressed.size();
        }
      }

    }

    OlapLoggers.GENERAL.info("           algo : " + COMPRESSION.name());
    OlapLoggers.GENERAL.info("       raw size : " + CdSizeUtils.format(totalRawSize));
    OlapLoggers.GENERAL.info("compressed size : " + CdSizeUtils.format(totalCompressedSize));
    OlapLoggers.GENERAL.info("     compressor : " + CdTimeUtils.formatMillis(compressorMS));
    OlapLoggers.GENERAL.info("   decompressor : " + CdTimeUtils.formatMillis(decompressorMS));
  }
  
  /**
   * Reads the file as integers and checks the count, logs the five header values, then walks the
   * batches that follow, tracking min, max and distinct values across all batches.
   */
  private static void stats(long expectedIntegerCount, File hierarchyFile) {
    List<Integer> data = readWireData(expectedIntegerCount, hierarchyFile);
    if (data.size() != expectedIntegerCount) {
      throw new RuntimeException("OUCH");
    }
    OlapLoggers.BUILDER.debug("       magic-number : " + data.get(0));
    OlapLoggers.BUILDER.debug("            version : " + data.get(1));
    OlapLoggers.BUILDER.debug("    hierarchy-index : " + data.get(2));
    OlapLoggers.BUILDER.debug("last-level-indexing : " + data.get(3));
    OlapLoggers.BUILDER.debug("         batch-type : " + data.get(4));

    Set<Integer> uniques = new HashSet<>();
    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;

    // each batch: a row count followed by that many values
    for (int ii = 5; ii < expectedIntegerCount; ) {
      int batchMaxRowCount = data.get(ii);
      // ++ii runs before the end index is computed, so the sublist starts just after the row
      // count. Example: ii = 5 and values [2, 10, 11, 1, 7] from index 5 give count 2 and batch
      // indices 6 to 7 (10, 11); ii then becomes 8, where count 1 selects [7] and ii reaches 10.
      Object[] batch = data.subList(++ii, ii + batchMaxRowCount).toArray();
      if (batch.length != batchMaxRowCount) {
        throw new RuntimeException("OUCH");
      }
      for (Object b : batch) {
        min = Math.min(min, (Integer) b);
        max = Math.max(max, (Integer) b);
        uniques.add((Integer) b);
      }
      ii+=batchMaxRowCount;
    }

    // bitCount(max - min) is the number of bits needed to store each value as an offset from min;
    // e.g. values 100 to 355 differ by 255, which needs 8 bits.
    OlapLoggers.BUILDER.debug("            min-max : "+min+"-"+max+" diff:"+CdStringUtils.formatNice(max-min)+" bits:"+bitCount(max-min));
    OlapLoggers.BUILDER.debug("            uniques : "+CdStringUtils.formatNice(uniques.size()));
  }

  /**
   * FastPFOR has no encoder here and throws.
   */
  private static OutputStream createCompressorStream(OutputStream out) throws IOException {
    return switch (COMPRESSION) {
      case LZ4 -> new LZ4BlockOutputStream(out, LZ4_BLOCK_SIZE, LZ4_COMPRESSOR);
      case GZIP -> new GZIPCompressorStream(out, GZIP_BUF_SIZE, GZIP_COMPRESSION_LEVEL, GZIP_STRATEGY);
      case FastPFOR -> throw new RuntimeException("NOT YET");
    };
  }

  /**
   * Decompresses an in-memory copy, adds the time to decompressorMS, and requires exactly 4 bytes
   * per expected integer before compare checks the values.
   */
  private static void uncompress(long expectedIntegerCount, File hierarchyFile, byte[] compressed) throws IOException {
    long decompressorStartMS = System.currentTimeMillis();
    ByteArrayOutputStream uncompressed = new ByteArrayOutputStream();
    try (
      InputStream in = createInflaterStream(new ByteArrayInputStream(compressed))
    ) {
      byte[] buffer = new byte[4 * 1024];

      int read;
      while ((read = in.read(buffer)) != -1) {
        uncompressed.write(buffer, 0, read);
      }
    }
    decompressorMS += (System.currentTimeMillis() - decompressorStartMS);

    OlapLoggers.GENERAL.debug(String.format("<< raw:%s zip:%s unzip:%s", CdSizeUtils.format(hierarchyFile.length()), CdSizeUtils.format(compressed.length), CdSizeUtils.format(uncompressed.size())));
    if (expectedIntegerCount * 4 != uncompressed.size()) {
      throw new RuntimeException("size error [" + expectedIntegerCount * 4 + "] [" + uncompressed.size() + "]");
    }

    compare(expectedIntegerCount, hierarchyFile, uncompressed.toByteArray());
  }

  /**
   * Both this method and createCompressorStream switch on the same COMPRESSION constant, so the
   * decoder always matches the encoder.
   */
  private static InputStream createInflaterStream(InputStream in) throws IOException {
    return switch (COMPRESSION) {
      case LZ4 -> new LZ4BlockInputStream(in, LZ4_DECOMPRESSOR);
      case GZIP -> new GZIPInputStream(in);
      case FastPFOR -> throw new RuntimeException("NOT YET!");
    };
  }

  /**
   * Both sides decode the same bytes in native order, so a match means the decompressed bytes
   * equal the file's bytes, whatever order the file was written in.
   */
  private static void compare(long expectedIntegerCount, File hierarchyFile, byte[] uncompressed) {
    List<Integer> wireData = readWireData(expectedIntegerCount, hierarchyFile);
    if (wireData.size() != expectedIntegerCount) {
      throw new RuntimeException("size error [" + wireData.size() + "] [" + expectedIntegerCount + "]");
    }
    if (wireData.size() * 4 != uncompressed.length) {
      throw new RuntimeException("size error [" + wireData.size() * 4 + "] [" + uncompressed.length + "]");
    }

    ByteBuffer bb = ByteBuffer.wrap(uncompressed);
    bb.order(ByteOrder.nativeOrder());
    for (int ii = 0; ii < expectedIntegerCount; ii++) {
      int val = bb.getInt();
      if (val != wireData.get(ii)) {
        throw new RuntimeException("unexpected value [" + ii + "] [" + val + "][" + wireData.get(ii) + "]");
      }
    }
  }

  /**
   * Fills one buffer of expectedIntegerCount * 4 bytes with a single channel read. A short read
   * throws instead of returning partial data, and an IOException is rethrown unchecked.
   */
  private static List<Integer> readWireData(long expectedIntegerCount, File hierarchyFile) {
    List<Integer> wireData = new ArrayList<>();
    try (
      FileInputStream in = new FileInputStream(hierarchyFile)
    ) {
      ByteBuffer bb = ByteBuffer.allocate((int) expectedIntegerCount * 4);
      bb.order(ByteOrder.nativeOrder());

      FileChannel fc = in.getChannel();
      int count = fc.read(bb);
      if (count != bb.limit()) {
        throw new RuntimeException("unexpected read count [" + count + "][" + bb.limit() + "]");
      }
      bb.flip();

      for (int ii = 0; ii < expectedIntegerCount; ii++) {
        wireData.add(bb.getInt());
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    return wireData;
  }

  enum Compression {
    LZ4, GZIP, FastPFOR
  }

  /**
   * Exposes the inherited Deflater def so level and strategy can be set; the super constructor
   * writes only the GZIP header, so the settings apply to all compressed data.
   */
  static class GZIPCompressorStream extends GZIPOutputStream {

    public GZIPCompressorStream(OutputStream out, int bufSize, int level, int strategy) throws IOException {
      super(out, bufSize);
      def.setLevel(level);
      def.setStrategy(strategy);
    }

  }

  /**
   * Returns the bits needed for the value, ignoring the sign: 0 gives 1, 5 gives 3 and 255 gives
   * 8. A negative value is measured through its complement, so -5 uses ~(-5) = 4 and gives 3.
   */
  public static int bitCount(int number) {
    if (number == 0) {
      return 1;
    }
    if (number > 0) {
      return (32 - Integer.numberOfLeadingZeros(number));
    }
    return (32 - Integer.numberOfLeadingZeros(~number));
  }

}
