package rallemex.iccube.cluster.node.facts.roaring;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Output stream that only counts the bytes written to it; no data is kept.
 */
public class BAOS_counter
        extends OutputStream {

    /**
     * Only the count is kept, so every write variant adds its length and no bytes are stored.
     */
    private final int hierarchyIdx;
    /**
     * The number of bytes written so far.
     */
    protected long count;

    public BAOS_counter(int hierarchyIdx) {
        this(hierarchyIdx, 32);
    }

    public BAOS_counter(int hierarchyIdx, int size) {
        this.hierarchyIdx = hierarchyIdx;
    }

    @Override
    public synchronized void write(int b) {
        count += 1;
    }

    @Override
    public synchronized void write(byte b[], int off, int len) {
        // The array is never read; only len is added to the count.
        count += len;
    }

    /**
     * Counts the complete length of the given byte array.
     */
    public void writeBytes(byte b[]) {
        write(b, 0, b.length);
    }

    /**
     * Does nothing: no data is kept to be written.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {

    }

    /**
     * Resets the {@code count} field of this stream to zero.
     */
    public synchronized void reset() {
        count = 0;
    }

    /**
     * @return always an empty array as no data is kept.
     */
    public synchronized byte toByteArray()[] {
        return new byte[0];
    }

    /**
     * @return the value of the {@code count} field, i.e. the number of bytes written.
     */
    public synchronized int size() {
        // The cast keeps only the low 32 bits, so the result is wrong once more than
        // Integer.MAX_VALUE bytes have been counted; capacity() returns the full long.
        return (int) count;
    }

    /**
     * @return the value of the {@code count} field, i.e. the number of bytes written.
     */
    public synchronized long capacity() {
        // Same count as size() but not narrowed to int.
        return count;
    }

    /**
     * @return always an empty string as no data is kept.
     */
    @Override
    public synchronized String toString() {
        return "";
    }

    /**
     * @return always an empty string as no data is kept.
     */
    public synchronized String toString(String charsetName)
            throws UnsupportedEncodingException {
        return "";
    }

    /**
     * @return always an empty string as no data is kept.
     */
    public synchronized String toString(Charset charset) {
        return "";
    }

    /**
     * @return always an empty string as no data is kept.
     */
    @Deprecated
    public synchronized String toString(int hibyte) {
        return "";
    }

    /**
     * Closing this stream has no effect.
     */
    @Override
    public void close() throws IOException {
    }
}
