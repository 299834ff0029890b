/*
 * Identity line transform, held as the single shared instance b that h_2.b returns when the new
 * indent is empty.
 */
package d6;

final class h_2$a extends W5.m_2 implements V5.l_2 {
    public static final h_2$a b = new h_2$a();

    h_2$a() {
        super(1);
    }

    public final String c(String line) {
        W5.l_2.e(line, "line");
        return line;
    }

    @Override
    public Object invoke(Object o) {
        return c((String) o);
    }
}
