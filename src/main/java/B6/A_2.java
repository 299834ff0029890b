/*
 * Abstract closeable body that reports a length through c() and a source through t(). The factory
 * e wraps a given length and a non-null source in an anonymous subclass. f fills a new L6.c_2 from
 * a byte array and passes it to e, and close hands t() to C6.c_2.d.
 */
package B6;

import java.io.Closeable;

public abstract class A_2 implements Closeable {
    public static A_2 e(
            final t_2 contentType, final long contentLength, final L6.e_2 source) {
        if (source == null) throw new NullPointerException("source == null");
        return new A_2() {
            @Override
            public long c() {
                return contentLength;
            }

            @Override
            public L6.e_2 t() {
                return source;
            }
        };
    }

    public static A_2 f(final t_2 contentType, byte[] content) {
        L6.c_2 buffer = new L6.c_2().s0(content);
        return e(contentType, content.length, buffer);
    }

    public abstract long c();

    public abstract L6.e_2 t();

    @Override
    public void close() {
        C6.c_2.d(t());
    }
}
