/*
 * Media3 extractor that accepts input only when fixed header bytes match. It then lets a
 * SingleSampleExtractor, set up for image/webp, read the whole input as one sample. init, read and
 * seek pass straight to that delegate, and release does nothing.
 */
package media.webp;

import androidx.media3.common.util.ParsableByteArray;


import java.io.IOException;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;


public final class WebpExtractor implements Extractor {
    private final SingleSampleExtractor headerReader = new SingleSampleExtractor(-1, -1, "image/webp");
    private final ParsableByteArray scratch = new ParsableByteArray(4);

    @Override
    public void init(ExtractorOutput extractorOutput) {
        headerReader.init(extractorOutput);
    }

    @Override
    public boolean sniff(ExtractorInput extractorInput) throws IOException {
        // reset(4) rewinds scratch so that readUnsignedInt parses the bytes just peeked, starting
        // at index 0.
        scratch.reset(4);
        extractorInput.peekFully(
                scratch.getData(),
                /* offset= */ 0,
                /* length= */ 4);
        // Bytes 0-3 are read as one big-endian unsigned value; a mismatch rejects the input
        // without peeking further.
        if (scratch.readUnsignedInt() != 0x52494646) {
            return false;
        }
        // The peek position is now 4, so advancing by 4 makes the next peek read bytes 8-11 and
        // skip bytes 4-7.
        extractorInput.advancePeekPosition(4);
        scratch.reset(4);
        extractorInput.peekFully(
                scratch.getData(),
                /* offset= */ 0,
                /* length= */ 4);
        return scratch.readUnsignedInt() == 0x57454250;
    }

    @Override
    public int read(ExtractorInput extractorInput, PositionHolder seekPosition)
            throws IOException {
        return headerReader.read(extractorInput, seekPosition);
    }

    @Override
    public void seek(long position, long timeUs) {
        headerReader.seek(position, timeUs);
    }

    @Override
    public void release() {
        // Intentionally empty.
    }
}
