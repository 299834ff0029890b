package app.http2;

import B6.s_2;
import B6.x_2;
import B6.z_2;

import F6.f_2;
import F6.g_2;

import L6.l_2;
import L6.r_2;

import java.io.IOException;
import java.net.ProtocolException;

/** Writes the request to the server and reads its response. */
public final class CallServerInterceptor implements s_2 {
  /**
   * Only when this is set does a 101 response keep its stream instead of getting a readable body.
   */
  private final boolean forWebSocket;

  public CallServerInterceptor(boolean forWebSocket) {
    this.forWebSocket = forWebSocket;
  }

  @Override public z_2 a(s_2.a_2 chain) throws IOException {
    g_2 realChain = (g_2) chain;
    HttpCodec httpCodec = realChain.i();
    E6.g_2 streamAllocation = realChain.k();
    E6.c_2 connection = (E6.c_2) realChain.g();
    x_2 request = realChain.e();

    // The time is taken before the headers are written, so it covers the whole request write.
    long sentRequestMillis = System.currentTimeMillis();

    realChain.h().o(realChain.f());
    httpCodec.writeRequestHeaders(request);
    realChain.h().n(realChain.f(), request);

    z_2.a_2 responseBuilder = null;
    // The body path is taken only when the method allows a body and the request actually has one.
    if (f_2.b(request.g()) && request.a() != null) {
      // If there's a "Expect: 100-continue" header on the request, wait for a "HTTP/1.1 100
      // Continue" response before transmitting the request body. If we don't get that, return
      // what we did get (such as a 4xx response) without ever transmitting the request body.
      if ("100-continue".equalsIgnoreCase(request.c("Expect"))) {
        httpCodec.flushRequest();
        realChain.h().s(realChain.f());
        responseBuilder = httpCodec.readResponseHeaders(true);
      }

      // A null builder means no early response was read, so the body is sent now.
      if (responseBuilder == null) {
        realChain.h().m(realChain.f());
        long contentLength = request.a().a();
        CountingSink requestBodyOut =
            new CountingSink(httpCodec.createRequestBody(request, contentLength));
        L6.d_2 bufferedRequestBody = l_2.c(requestBodyOut);

        request.a().e(bufferedRequestBody);
        bufferedRequestBody.close();
        realChain.h().l(realChain.f(), requestBodyOut.bytesWritten);
      } else if (!connection.m()) {
        streamAllocation.i();
      }
    }

    httpCodec.finishRequest();

    if (responseBuilder == null) {
      realChain.h().s(realChain.f());
      responseBuilder = httpCodec.readResponseHeaders(false);
    }

    z_2 response = responseBuilder
        .o(request)
        .h(streamAllocation.c().j())
        .p(sentRequestMillis)
        .n(System.currentTimeMillis())
        .c();

    int code = response.u();
    // Only one unrequested 100 is skipped; a second one would be returned as the response.
    if (code == 100) {
      // server sent a 100-continue even though we did not request one.
      // try again to read the actual response
      response = httpCodec.readResponseHeaders(false)
              .o(request)
              .h(streamAllocation.c().j())
              .p(sentRequestMillis)
              .n(System.currentTimeMillis())
              .c();

      code = response.u();
    }

    realChain.h().r(realChain.f(), response);

    if (forWebSocket && code == 101) {
      // Connection is upgrading (101).
      response = response.C0()
              .b(C6.c_2.c)
              .c();
    } else {
      response = response.C0()
              .b(httpCodec.openResponseBody(response))
              .c();
    }

    // A "close" value in either the request or the response Connection header triggers
    // streamAllocation.i().
    if ("close".equalsIgnoreCase(response.G0().c("Connection"))
        || "close".equalsIgnoreCase(response.x("Connection"))) {
      streamAllocation.i();
    }

    // A 204 or 205 response must carry no body, so only a positive length fails. A length of -1 or
    // 0 passes.
    if ((code == 204 || code == 205) && response.c().c() > 0L) {
      throw new ProtocolException(
          "HTTP " + code + " had non-zero Content-Length: " + response.c().c());
    }

    return response;
  }

  static final class CountingSink extends L6.g_2 {
    long bytesWritten;

    CountingSink(r_2 delegate) {
      super(delegate);
    }

    @Override public void a0(L6.c_2 source, long byteCount) {
      // Counting happens after the delegate write, so bytes from a write that throws are not
      // counted.
      super.a0(source, byteCount);
      bytesWritten += byteCount;
    }
  }
}
