package app.http2;

import B6.A_2;
import B6.x_2;
import B6.z_2;

import H6.n_2;

import L6.r_2;

import java.io.IOException;
import java.net.ProtocolException;

/** Encodes HTTP requests and decodes HTTP responses. */
public interface HttpCodec {
  /** Returns a sink to which a request body of {@code contentLength} bytes is written. */
  r_2 createRequestBody(x_2 request, long contentLength);

  /** Writes the request headers. */
  void writeRequestHeaders(x_2 request) throws IOException;

  /** Flushes what was written so far, before waiting for a "100 Continue" response. */
  void flushRequest();

  /** Finishes writing the request. */
  void finishRequest() ;

  /**
   * Reads the response headers into a builder.
   */
  z_2.a_2 readResponseHeaders(boolean expectContinue) throws n_2, ProtocolException;

  /**
   * Returns the body to read the response with. CallServerInterceptor calls this after the final
   * headers, except for a WebSocket 101.
   */
  A_2 openResponseBody(z_2 response) ;
}
