package app.ebml;

import W.x_2;

import b0.d_2;
import b0.o_2;
import b0.v_2;
import b0.y_2;

import java.io.EOFException;
import java.io.InterruptedIOException;

import s0.q_2;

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
  boolean read(q_2 input) throws x_2, b0.a_2.a_3, d_2.a_2, o_2.b_2, b0.q_2, v_2.a_2, y_2.a_2, EOFException, InterruptedIOException;
}
