package app.http2;

import B6.r_2;
import B6.x_2;

import java.net.Proxy;

/** An HTTP request line. */
public abstract class RequestLine {
  /**
   * Returns the request status line, like "GET / HTTP/1.1".
   */
  public static String get(x_2 request, Proxy.Type proxyType) {
    StringBuilder result = new StringBuilder();
    result.append(request.g());
    result.append(' ');

    if (includeAuthorityInRequestLine(request, proxyType)) {
      result.append(request.i());
    } else {
      result.append(requestPath(request.i()));
    }

    result.append(" HTTP/1.1");
    return result.toString();
  }

  /**
   * Returns true if the request line should contain the full URL with host and port (like "GET
   * http://android.com/foo HTTP/1.1") or only the path (like "GET /foo HTTP/1.1").
   */
  private static boolean includeAuthorityInRequestLine(x_2 request, Proxy.Type proxyType) {
    // The absolute URL is used only when request.f() is false and the proxy is HTTP. Direct and
    // SOCKS connections get the path only.
    return !request.f() && proxyType == Proxy.Type.HTTP;
  }

  /**
   * Returns the path to request, like the '/' in 'GET / HTTP/1.1'. Includes the query component
   * if it exists.
   */
  public static String requestPath(r_2 url) {
    String path = url.g();
    String query = url.i();
    // Example: path "/foo" with query "a=1" gives "/foo?a=1", and so "GET /foo?a=1 HTTP/1.1". A
    // null query gives just "/foo", while an empty query still adds the '?'.
    return query != null ? (path + '?' + query) : path;
  }
}
