/*
 * Decodes bitmap subtitle packets. Input that looks zlib-compressed is inflated first, then split
 * into segments, each with a one-byte type and a two-byte length. Palette, object-data and
 * composition segments fill the shared PgsPicture, and an end segment turns that state into a
 * bitmap Cue and clears it. All cues from one call go to the consumer as a single CueResult, and
 * the buffers and Inflater are kept between calls.
 */
package app.subtitle.pgs;

import media.subtitle.CueResult;
import media.subtitle.SubtitleDecoder;

import media.text.Cue;

import media.util.OutputConsumer;
import media.util.ParsableByteArray;
import media.util.Util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

public final class PgsDecoder implements SubtitleDecoder {

  private final ParsableByteArray buffer;
  private final ParsableByteArray inflated;
  private final PgsPicture picture;
  /**
   * Created on the first compressed packet and reused after that.
   */
  private Inflater inflater;

  public PgsDecoder() {
    buffer = new ParsableByteArray();
    inflated = new ParsableByteArray();
    picture = new PgsPicture();
  }


  private void inflateIfCompressed(ParsableByteArray dataValue) {
    // 0x78 marks zlib-compressed data.
    if (dataValue.bytesLeft() > 0 && dataValue.peekUnsignedByte() == 0x78) {
      if (inflater == null) {
        inflater = new Inflater();
      }
      if (Util.inflate(dataValue, inflated, inflater)) {
        // On success the buffer reads the inflated bytes; if inflation fails, the original bytes
        // are parsed as they are.
        dataValue.reset(inflated.getData(), inflated.limit());
      }
    }
  }

  private static Cue readSegment(ParsableByteArray dataValue, PgsPicture pictureValue) {
    int dataSize = dataValue.limit();
    int segmentType = dataValue.readUnsignedByte();
    int segmentSize = dataValue.readUnsignedShort();
    int nextSegmentPosition = dataValue.getPosition() + segmentSize;

    // A segment whose declared length runs past the data moves the position to the end, which also
    // stops decode's loop because fewer than 3 bytes remain.
    if (nextSegmentPosition > dataSize) {
      dataValue.setPosition(dataSize);
      return null;
    }
    switch (segmentType) {
      case 0x14:
        pictureValue.readPalette(dataValue, segmentSize);
        break;
      case 0x15:
        pictureValue.readObjectData(dataValue, segmentSize);
        break;
      case 0x16:
        pictureValue.readPresentationComposition(dataValue, segmentSize);
        break;
      case 0x80:
        // buildBitmap returns null when the state is incomplete; reset runs either way, so each
        // end segment starts a new picture.
        Cue resultBitmap = pictureValue.buildBitmap();
        pictureValue.reset();
        dataValue.setPosition(nextSegmentPosition);
        return resultBitmap;
    }
    // Unknown types and rejected payloads are skipped by jumping to the next header, even if the
    // reader consumed fewer bytes.
    dataValue.setPosition(nextSegmentPosition);
    return null;
  }

  @Override
  public void decode(byte[] dataBytes, int offset, int length, SubtitleDecoder.OutputOptions outputOptions, OutputConsumer output) {

    // The limit is offset plus length, so parsing stops at the end of this packet even when the
    // array is larger.
    buffer.reset(dataBytes, length + offset);
    buffer.setPosition(offset);
    inflateIfCompressed(buffer);
    // Clears state left by an earlier packet that ended without an end segment.
    picture.reset();

    ArrayList<Cue> cuePacket = new ArrayList<>();
    // Three bytes is the minimum needed for a segment header.
    while (buffer.bytesLeft() >= 3) {

      Cue partialCue = readSegment(buffer, picture);
      if (partialCue != null) {
        cuePacket.add(partialCue);
      }
    }

    output.accept(new CueResult(cuePacket, -9223372036854775807L, -9223372036854775807L));
  }

  private static final class PgsPicture {

    private final ParsableByteArray data;
    /**
     * Has 256 entries, one for each possible unsigned byte, so every color byte in the pixel data
     * is in range.
     */
    private final int[] palette;
    /**
     * Set by a palette segment of valid size; buildBitmap refuses to draw without it.
     */
    private boolean paletteReady;
    private int videoWidth;
    private int videoHeight;
    private int windowX;
    private int windowY;

    private int objectWidth;
    private int objectHeight;

    public PgsPicture() {
      data = new ParsableByteArray();
      palette = new int[256];
    }

    public void reset() {
      videoWidth = 0;
      videoHeight = 0;
      windowX = 0;
      windowY = 0;

      this.objectWidth = 0;
      this.objectHeight = 0;

      // Empties the object buffer; the palette array is not cleared here, but it cannot be used
      // until paletteReady is set again.
      data.reset(0);
      paletteReady = false;
    }

    private void readObjectData(ParsableByteArray dataValue, int segmentSize) {
      if (segmentSize < 4) {
        return;
      }
      // Skips three bytes; the top bit of the following flag byte then marks the first fragment of
      // an object.
      dataValue.skipBytes(3);

      boolean isFirstFragment = (dataValue.readUnsignedByte() & 0x80) != 0;
      segmentSize -= 4;

      if (isFirstFragment) {
        if (segmentSize < 7) {
          return;
        }
        // The 24-bit length includes the 4 bytes of width and height, so the pixel buffer gets
        // totalLength - 4 bytes; for example, 1004 gives 1000.
        int totalLength = dataValue.readUnsignedInt24();
        if (totalLength < 4) {
          return;
        }
        objectWidth = dataValue.readUnsignedShort();
        objectHeight = dataValue.readUnsignedShort();

        data.reset(totalLength - 4);
        segmentSize -= 7;
      }

      // Fragments after the first skip the header and append at data's current position.
      int currentPosition = data.getPosition();
      int dataWriteSize = data.limit();

      if (currentPosition < dataWriteSize && segmentSize > 0) {

        // Copies no more than the room left and ignores extra bytes; the position reaching the
        // limit marks the object as complete.
        int bytesToWrite = Math.min(segmentSize, dataWriteSize - currentPosition);
        dataValue.readBytes(this.data.getData(), currentPosition, bytesToWrite);
        data.setPosition(currentPosition + bytesToWrite);
      }
    }

    private void readPresentationComposition(ParsableByteArray dataValue, int segmentSize) {
      // Needs 19 bytes because it reads 2 + 2 + 11 + 2 + 2 = 19.
      if (segmentSize < 19) {
        return;
      }
      videoWidth = dataValue.readUnsignedShort();
      videoHeight = dataValue.readUnsignedShort();
      dataValue.skipBytes(11);
      int x = dataValue.readUnsignedShort();
      int y = dataValue.readUnsignedShort();
      windowX = x;
      windowY = y;
    }

    private void readPalette(ParsableByteArray dataValue, int segmentSize) {
      // A valid size is 2 leading bytes plus 5 per entry; for example, 12 passes (12 % 5 == 2),
      // and 12 / 5 gives 2 entries.
      if (segmentSize % 5 != 2) {
        return;
      }
      dataValue.skipBytes(2);

      // Indices not listed in this segment become 0, which is fully transparent.
      Arrays.fill(palette, 0);

      int entryCount = segmentSize / 5;
      for (int i = 0; i < entryCount; i++) {
        int requestedIndex = dataValue.readUnsignedByte();
        int yValue = dataValue.readUnsignedByte();
        int cr = dataValue.readUnsignedByte();
        int cb = dataValue.readUnsignedByte();
        int alpha = dataValue.readUnsignedByte();
        double y = yValue;
        double cr2 = cr - 128;
        double cb2 = cb - 128;
        // YCbCr palette entry converted to ARGB.
        palette[requestedIndex] =
            (alpha << 24)
                | (Util.constrainValue((int) (y + (1.402 * cr2)), 0, 255) << 16)
                | (Util.constrainValue((int) (y - (0.34414 * cb2) - (0.71414 * cr2)), 0, 255) << 8)
                | Util.constrainValue((int) (y + (1.772 * cb2)), 0, 255);
      }
      this.paletteReady = true;
    }

    /**
     * Returns null unless the video and object sizes, the palette and the whole object buffer are
     * present; a data position equal to the limit means every fragment arrived.
     */
    public Cue buildBitmap() {
      if (videoWidth == 0
          || videoHeight == 0
          || objectWidth == 0
          || objectHeight == 0
          || data.limit() == 0
          || data.getPosition() != data.limit()
          || !paletteReady) {
        return null;
      }
      // Rewinds so the pixel runs are read from the start.
      data.setPosition(0);
      int[] pixels = new int[objectWidth * objectHeight];
      int pixelIndex = 0;
      while (pixelIndex < pixels.length) {
        // A nonzero byte is one pixel of that palette color. A zero starts an escape, and if the
        // next byte is also zero, no pixels are added.
        int colorIndex = data.readUnsignedByte();
        if (colorIndex != 0) {
          pixels[pixelIndex++] = palette[colorIndex];
        } else {
          int currentChannel = data.readUnsignedByte();
          if (currentChannel != 0) {
            // Bit 0x40 selects a 14-bit length that uses the next byte; bit 0x80 takes the color
            // from a further byte, otherwise palette[0] is used. For example, 00 C1 2C 05 gives
            // 0x12C = 300 pixels of palette[5].
            int runLength =
                (currentChannel & 0x40) == 0
                    ? (currentChannel & 0x3F)
                    : (((currentChannel & 0x3F) << 8) | data.readUnsignedByte());
            int runColor = (currentChannel & 0x80) == 0 ? palette[0] : palette[data.readUnsignedByte()];
            // The fill stops at the end of the array, while pixelIndex may run past it, which ends
            // the loop.
            Arrays.fill(
                pixels, pixelIndex, Math.min(pixelIndex + runLength, pixels.length), runColor);
            pixelIndex += runLength;
          }
        }
      }
      Bitmap channelBitmap =
          Bitmap.createBitmap(pixels, objectWidth, objectHeight, Bitmap.Config.ARGB_8888);
      // Position, line and size are fractions of the video size; for example, windowX 480 on a
      // width of 1920 gives 0.25.
      return new Cue.Builder()
          .setBitmap(channelBitmap)
          .setPosition(windowX / (float) videoWidth)
          .setPositionAnchor(0)
          .setLine(windowY / (float) videoHeight, 0)
          .setLineAnchor(0)
          .setSize(objectWidth / (float) videoWidth)
          .setBitmapHeight(objectHeight / (float) videoHeight)
          .build();

    }
  }
}
