/*
 * Checks StreamUtils.toByteArray on a stream that gives at most 1000 bytes per read and has
 * already had 5 bytes skipped.
 */
package io.streams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtilsTest {

    /** A stream longer than several buffers, read in short pieces, comes back whole and in order. */
    @Test
    public void toByteArrayReadsTheRestOfAStreamThroughShortReads() throws IOException {
        // 20011 is not a multiple of 1000, so the last read is short (11 bytes). The i * 31
        // pattern makes neighbouring bytes differ, so any misordering shows.
        byte[] data = new byte[20011];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        InputStream in = new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read at 1000 bytes forces toByteArray to loop.
                return super.read(b, off, Math.min(len, 1000));
            }
        };
        // After the skip, the result must begin at byte 5, not 0.
        assertEquals(5, in.skip(5));

        byte[] read = StreamUtils.toByteArray(in);

        byte[] expected = new byte[data.length - 5];
        System.arraycopy(data, 5, expected, 0, expected.length);
        assertArrayEquals(expected, read);
        // A second call on the drained stream yields an empty array.
        assertEquals(0, StreamUtils.toByteArray(in).length);
    }
}
