package app.http2;

import B6.A_2;

/**
 * A response body backed by a given source, which is returned directly from {@link #t()}.
 */
public final class RealResponseBody extends A_2 {
  private final String contentType;
  private final long contentLength;
  private final L6.e_2 source;

  public RealResponseBody(String contentType, long contentLength, L6.e_2 source) {
    this.contentType = contentType;
    this.contentLength = contentLength;
    this.source = source;
  }

  /**
   * Returns the length given at construction, unchecked. Callers treat only values above zero as a
   * declared body.
   */
  @Override public long c() {
    return contentLength;
  }

  /**
   * Every call returns the same source, so all readers share one read position.
   */
  @Override public L6.e_2 t() {
    return source;
  }
}
