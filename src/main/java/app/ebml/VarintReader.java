package app.ebml;


import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

import androidx.media3.extractor.ExtractorInput;

/**
 * Reads EBML variable-length integers.
 */
public final class VarintReader {

  /** Value returned when the end of the input is reached before a varint is read. */
  public static final long VALUE_END_OF_INPUT = -1;
  /** Value returned when the length of the varint exceeds the maximum allowed length. */
  public static final long UNKNOWN_LENGTH = -2;

  /**
   * Indexed by length minus one. The first byte's highest set bit gives the length: 0x80 means 1
   * byte, down to 0x01 meaning 8 bytes.
   */
  private static final long[] VARINT_MASKS = {
      0x80,
      0x40,
      0x20,
      0x10,
      0x08,
      0x04,
      0x02,
      0x01
  };

  private final byte[] buffer;

  private int state;
  private int length;

  public VarintReader() {
    buffer = new byte[8];
  }

  /**
   * Assembles an integer value from {@code data}.
   *
   * @param data The array containing the value.
   * @param length The length of the varint, in bytes.
   * @param removeMask If true, the varint mask is removed from the value.
   * @return The value of the varint.
   */
  public static long assembleValue(byte[] data, int length, boolean removeMask) {
    // For example, {0x42, 0x86} with length 2 gives 0x0286 = 646 when the mask is removed, or
    // 0x4286 when it is kept.
    long value = data[0] & 0xFF;
    if (removeMask) {
      value &= ~VARINT_MASKS[length - 1];
    }
    for (int i = 1; i < length; i++) {
      value = (value << 8) | (data[i] & 0xFF);
    }
    return value;
  }

  /**
   * Returns the length in bytes of a varint, given its first byte.
   *
   * @param firstByte The first byte of the varint.
   * @return The length in bytes of the varint, or -1 if its length is invalid
   *     (the value {@code 0}).
   */
  public static int lengthOf(int firstByte) {
    // Finds the highest set bit. A first byte of 0 has none and yields -1.
    for (int i = 0; i < VARINT_MASKS.length; i++) {
      long mask = VARINT_MASKS[i];
      if ((firstByte & mask) != 0) {
        return i + 1;
      }
    }
    return -1;
  }

  /**
   * Byte length of the varint most recently started, from 1 to 8. It is 0 after reset.
   */
  public int getLength() {
    return length;
  }

  /**
   * Resets all internal state.
   */
  public void reset() {
    state = 0;
    length = 0;
  }

  /**
   * Attempts to read an EBML varint from {@code input}.
   *
   * @param input The input from which to read.
   * @param allowEndOfInput True if encountering the end of the input having read no data is allowed,
   *     and should result in {@link #VALUE_END_OF_INPUT} being returned.
   * @param removeMask If true, the varint mask is removed from the returned value.
   * @param maximumAllowedLength The maximum allowed length for the varint. Lengths greater than
   *     this value result in the value {@link #UNKNOWN_LENGTH} being returned.
   * @return The read value, or {@link #VALUE_END_OF_INPUT} if {@code allowEndOfInput} is true and
   *     the end of the input was encountered, or {@link #UNKNOWN_LENGTH} if the length of the
   *     varint exceeded {@code maximumAllowedLength}.
   */
  public long readValue(ExtractorInput input, boolean allowEndOfInput, boolean removeMask,
      int maximumAllowedLength) throws IOException {
    // State 0 means no first byte is held. State 1 means the length is already known, so a call
    // retried after an interrupted read does not read the first byte again.
    if (state == 0) {
      // This is the start of a new varint. There's sufficient room in the buffer to read the
      // largest possible length.
      if (!input.readFully(buffer, 0, 1, allowEndOfInput)) {
        // A false return from the first-byte read is reported as end of input and leaves state at
        // 0.
        return VALUE_END_OF_INPUT;
      }
      length = lengthOf(buffer[0] & 0xFF);
      if (length == -1) {
        throw new IllegalStateException("No valid varint length mask found");
      }
      state = 1;
    }

    // The state is reset so the next call starts a new varint. The remaining bytes of this one
    // stay unread.
    if (length > maximumAllowedLength) {
      // The length of this varint exceeds the maximum allowed length. Reset and indicate this.
      state = 0;
      return UNKNOWN_LENGTH;
    }

    // Read the remaining bytes.
    if (length != 1) {
      // The buffer holds 8 bytes, so the longest varint fits after the first byte.
      input.readFully(buffer, 1, length - 1);
    }

    // Cleared only after every byte is read, so a later call begins a new varint.
    state = 0;
    return assembleValue(buffer, length, removeMask);
  }

}
