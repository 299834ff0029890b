/*
 * Turns a message into bytes through one y3.h_2 built at class load.
 */
package J1;

public abstract class m_2 {
    private static final y3.h_2 a = y3.h_2.a().d(a_2.a).c();

    public static byte[] a(Object message) {
        return a.c(message);
    }
}
