package app.ebml;

import androidx.media3.common.util.ParsableByteArray;


import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

import androidx.media3.extractor.ExtractorInput;

/**
 * Prober for EBML container format.
 */
/* package */ final class EbmlProber {

  /**
   * Sniffing number of bytes.
   */
  private static final int SNIFFING_NUM_BYTES = 1024;

  /** Id of the EBML header element. */
  private static final long EBML_TAG = 0x1A45DFA3L;

  /**
   * Holds the bytes of the most recent read. Eight bytes fit the widest varint: one marker byte
   * plus up to seven more.
   */
  private final ParsableByteArray scratch;
  private int position;

  public EbmlProber() {
    scratch = new ParsableByteArray(8);
  }

  public boolean probe(ExtractorInput input) throws IOException{
    // Check if the stream starts with an EBML header.
    long inputLength = input.getLength();
    // Scan at most 1024 bytes, or fewer when the input length is known and smaller. For example, a
    // 600-byte input scans 600.
    long maxScanBytes = (inputLength != -1L && inputLength <= SNIFFING_NUM_BYTES)
        ? inputLength : SNIFFING_NUM_BYTES;
    int numScannedBytes = (int) maxScanBytes;

    input.peekFully(scratch.getData(), 0, 4);
    // Search for EBML_TAG. Going byte by byte is slow in case of no match but ok here, as we are
    // playing with small junks of data.
    long tag = scratch.readUnsignedInt();
    // position counts the bytes consumed so far. It bounds the tag search and measures the
    // header's children.
    position = 4;
    while (tag != EBML_TAG) {
      if (++position == numScannedBytes) {
        return false;
      }
      input.peekFully(scratch.getData(), 0, 1);
      // Shifts the next byte into the low end of the tag so the search advances one byte at a
      // time.
      tag = ((tag << 8) & 0xFFFFFF00L) | (scratch.getData()[0] & 0xFF);
    }

    // Get the size vint after the EBML_TAG, then skip over the child elements.
    long elementSize = readVarint(input);
    // Marks where the header's children begin. The loop below must consume exactly elementSize
    // bytes from here.
    long elementEnd = position;

    boolean match = false;

    if (elementSize == Long.MIN_VALUE || (inputLength != -1L && (position + elementSize) >= inputLength)) {
      return false;
    }

    while (position < elementEnd + elementSize) {
      // Get the element id vint.
      long searchId = readVarint(input);
      if (searchId == Long.MIN_VALUE) {
        return false;
      }
      // Get the element content length vint.
      long childSize = readVarint(input);
      // Child sizes must fit an int, because the skip and the position update both take int.
      if (childSize < 0 || childSize > Integer.MAX_VALUE) {
        return false;
      }
      if (childSize != 0) {
        input.advancePeekPosition((int) childSize);
        position += (int) childSize;
      }
    }
    // Matches only when the children end exactly at the header's declared end. Overshooting fails.
    match = (position == elementEnd + elementSize);

    return match;
  }

  /**
   * Reads a varint with its length marker removed and advances position by its byte count. For
   * example, 0x42 0x86 gives 646. A zero first byte returns Long.MIN_VALUE.
   */
  private long readVarint(ExtractorInput extractorInput)
      throws IOException {
    extractorInput.peekFully(scratch.getData(), 0, 1);
    int value = scratch.getData()[0] & 0xFF;
    // A zero first byte carries no length marker.
    if (value == 0) {
      return Long.MIN_VALUE;
    }
    int varintLength = 128;
    int mask = 0;
    while ((value & varintLength) == 0) {
      varintLength >>= 1;
      mask++;
    }
    value &= ~varintLength;
    extractorInput.peekFully(scratch.getData(), 1, mask);
    for (int i = 0; i < mask; i++) {
      value = (value << 8) + (scratch.getData()[i + 1] & 0xFF);
    }
    position += (1 + mask);
    return value;
  }

}
