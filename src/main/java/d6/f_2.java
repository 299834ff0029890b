/*
 * Public static entry point that re-exposes text helpers from other classes in d6. Each method
 * passes its arguments unchanged to the matching method in g_2, n_2, o_2, p_2, r_2 or h_2. This
 * gives code outside the package a route to helpers such as g_2, n_2 and h_2, whose classes are
 * package-private.
 */
package d6;

import java.io.IOException;
import java.util.List;

public abstract class f_2 extends r_2 {

    /* g_2 */
    public static void a(Appendable appendable, Object value, V5.l_2 transform) throws IOException {
        g_2.a(appendable, value, transform);
    }


    /* n_2 */
    public static Integer f(String s) {
        return n_2.f(s);
    }

    /**
     * Long parsing follows the same rules: a lone sign, a non-digit or a value beyond the long
     * range gives null, and "+5" gives 5.
     */
    public static Long h(String s) {
        return n_2.h(s);
    }


    /* o_2 */
    public static boolean k(CharSequence sequence) {
        return o_2.k(sequence);
    }

    public static boolean p(String $this$endsWith, String suffix, boolean ignoreCase, int startIndex, Object obj) {
        return o_2.p($this$endsWith, suffix, ignoreCase, startIndex, obj);
    }

    public static String n(String $this$replace, String oldValue, String newValue, boolean ignoreCase, int startIndex, Object obj) {
        return o_2.n($this$replace, oldValue, newValue, ignoreCase, startIndex, obj);
    }

    public static byte[] j(String $this$toByteArray) {
        return o_2.j($this$toByteArray);
    }


    /* p_2 */
    public static boolean s(CharSequence sequence, CharSequence substring, boolean ignoreCase, int i, Object obj) {
        return p_2.s(sequence, substring, ignoreCase, i, obj);
    }

    public static int B(CharSequence $this$indexOf, String string, int startIndex, boolean ignoreCase, int i, Object obj) {
        return p_2.B($this$indexOf, string, startIndex, ignoreCase, i, obj);
    }

    public static int G(CharSequence $this$lastIndexOf, String string, int startIndex, boolean ignoreCase, int i, Object obj) {
        return p_2.G($this$lastIndexOf, string, startIndex, ignoreCase, i, obj);
    }

    public static String L(String s, int length, char padChar) {
        return p_2.L(s, length, padChar);
    }

    public static String Y(String $this$substringAfter, char delimiter, String missingDelimiterValue, int i, Object obj) {
        return p_2.Y($this$substringAfter, delimiter, missingDelimiterValue, i, obj);
    }

    public static String a0(String $this$substringBefore, char delimiter, String missingDelimiterValue) {
        return p_2.a0($this$substringBefore, delimiter, missingDelimiterValue);
    }

    public static String b0(String $this$substringBeforeLast, char delimiter, String missingDelimiterValue, int i, Object obj) {
        return p_2.b0($this$substringBeforeLast, delimiter, missingDelimiterValue, i, obj);
    }

    public static List S(CharSequence charSequence, final String[] delimiters, boolean ignoreCase, int limit, int i, Object obj) {
        return p_2.S(charSequence, delimiters, ignoreCase, limit, i, obj);
    }

    public static String Z(String $this$removePrefix, String prefix, String str, int i, Object obj) {
        return p_2.Z($this$removePrefix, prefix, str, i, obj);
    }


    /* r_2 */
    public static String e0(String $this$repeat, int n2) {
        return r_2.e0($this$repeat, n2);
    }

    public static char d0(CharSequence $this$single) {
        return r_2.d0($this$single);
    }


    /* h_2 */
    /**
     * Detects a common minimal indent of all the input lines, removes it from every line and also removes the first and the last lines if they are blank (notice difference [blank] vs [empty])
     */
    public static String e(String s) {
        // This calls h_2.d with an empty new indent, so the identity transform h_2$a.b is used and
        // lines only lose their common indent.
        return h_2.e(s);
    }


}
