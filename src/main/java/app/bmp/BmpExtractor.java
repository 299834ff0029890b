/*
 * Recognizes and reads BMP files as one whole sample. Every Extractor call except release goes to
 * a SingleSampleExtractor, which is set up with the file signature, a signature length of two
 * bytes and the image/bmp MIME type.
 */
package app.bmp;


import java.io.IOException;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;


public final class BmpExtractor implements Extractor {
    // 16973 is 0x424D, the two-byte "BM" file signature.
    private final SingleSampleExtractor delegate = new SingleSampleExtractor(16973, 2, "image/bmp");

    public void seek(long position, long timeUs) {
        this.delegate.seek(position, timeUs);
    }

    public int read(ExtractorInput input, PositionHolder positionHolder) throws IOException {
        return this.delegate.read(input, positionHolder);
    }

    public void init(ExtractorOutput output) {
        this.delegate.init(output);
    }

    public boolean sniff(ExtractorInput input) throws IOException {
        return this.delegate.sniff(input);
    }

    /**
     * Does nothing, and does not forward to the delegate.
     */
    public void release() {
    }
}
