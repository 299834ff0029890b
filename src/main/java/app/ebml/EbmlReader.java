package app.ebml;

import androidx.media3.common.ParserException;


import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

import androidx.media3.extractor.ExtractorInput;

/**
 * Reads EBML input and passes the contained elements to a {@link EbmlListener}.
 */
/* package */ interface EbmlReader {

  /**
   * Initializes the reader.
   *
   * @param eventListener The listener to receive events triggered by subsequent calls to {@link
   *     #read}.
   */
  void init(EbmlListener eventListener);

  /** Resets all internal state. */
  void reset();

  /**
   * Reads element data.
   *
   * @param input The input from which data is read.
   */
  boolean read(ExtractorInput input) throws ParserException, IOException;
}
