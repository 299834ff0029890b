package io.streams;

import com.google.common.base.Preconditions;
import com.google.common.math.IntMath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

/**
 * Provides utility methods for working with byte streams.
 */
public abstract class StreamUtils {

    /** Largest total length the collected buffers may reach. */
    private static final int MAX_ARRAY_LEN = Integer.MAX_VALUE - 8;

    /**
     * An output stream that discards everything written to it.
     */
    private static final OutputStream NULL_OUTPUT = new OutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b) {
            Preconditions.checkNotNull(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            Preconditions.checkNotNull(b);
            Preconditions.checkPositionIndexes(off, off + len, b.length);
        }

        @Override
        public String toString() {
            return "ByteStreams.nullOutputStream()";
        }
    };

    /**
     * Returns a byte array containing the remaining contents of {@code in}. N.B. the stream is
     * not closed.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        Preconditions.checkNotNull(in);
        // The count starts at 0 because nothing has been read from the stream yet.
        return toByteArrayInternal(in, new ArrayDeque<byte[]>(20), 0);

    }

    /**
     * Returns a byte array containing the remaining contents of {@code in}, counting
     * {@code totalLen} bytes already read. N.B. the stream is not closed.
     */
    private static byte[] toByteArrayInternal(
            InputStream in, Queue<byte[]> buf, int totalLen) throws IOException {
        // Buffers start between 128 bytes and 8k and grow 4x below 4k, 2x above.  They are
        // stored in a queue so they can be freed as soon as their contents are copied to the
        // output array.
        int bufSize = Math.min(8192, Math.max(128, Integer.highestOneBit(totalLen) * 2));
        // Every buffer is capped so totalLen never passes MAX_ARRAY_LEN.
        while (totalLen < MAX_ARRAY_LEN) {
            int copyLen = Math.min(bufSize, MAX_ARRAY_LEN - totalLen);
            byte[] curbuf = new byte[copyLen];
            buf.add(curbuf);

            // Read until the buffer is filled.
            int off = 0;
            // A short read leaves the buffer partly filled, so keep reading until it is full or
            // the stream ends.
            while (off < copyLen) {
                int read = in.read(curbuf, off, copyLen - off);
                // At end of stream the last queued buffer may be only partly filled; totalLen
                // holds the true byte count.
                if (read == -1) {
                    return drainQueue(buf, totalLen);
                }
                off += read;
                totalLen += read;
            }


            // Grow the size of the next buffer, saturating on overflow.
            bufSize = IntMath.saturatedMultiply(bufSize, bufSize < 4096 ? 4 : 2);
        }

        // The maximum array length has been reached; any further byte does not fit.
        int b = in.read();
        // Reading one extra byte tells an input of exactly MAX_ARRAY_LEN bytes apart from a larger
        // one; that byte is consumed.
        if (b != -1) {
            throw new OutOfMemoryError(
                    "input is too large to fit in a byte array");
        }
        return drainQueue(buf, MAX_ARRAY_LEN);

    }

    /**
     * Drains the bytes in a Queue to a single output.  N.B. This releases the buffers.
     */
    private static byte[] drainQueue(Queue<byte[]> bufs, int totalLen) {
        // An empty queue yields a new zero-length array.
        if (bufs.isEmpty()) {
            return new byte[0];
        }
        byte[] firstBuf = bufs.remove();
        // The first buffer is returned as is when it holds exactly all the bytes, so no copy is
        // made.
        if (firstBuf.length == totalLen) {
            return firstBuf;
        }

        // Otherwise, copy into the exactly-sized buffer.
        byte[] returnBuf = Arrays.copyOf(firstBuf, totalLen);
        // off counts bytes still to be copied. Example: buffers of 128 and 512 with totalLen 300
        // copy 128 bytes first, then 172 from the second buffer at offset 128.
        // When the first buffer holds all the bytes and more, off is negative and nothing is left.
        int off = totalLen - firstBuf.length;
        while (off > 0) {
            byte[] buf = bufs.remove();
            int copy = Math.min(off, buf.length);
            System.arraycopy(buf, 0, returnBuf, totalLen - off, copy);
            off -= copy;
        }
        return returnBuf;

    }
}
