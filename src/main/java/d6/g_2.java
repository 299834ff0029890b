/*
 * Appends one value to an Appendable. A non-null transform's result takes precedence; otherwise
 * null or a CharSequence is appended directly, a Character as a single char, and any other value
 * as String.valueOf.
 */
package d6;

import java.io.IOException;

abstract class g_2 {

    public static void a(Appendable appendable, Object value, V5.l_2 transform) throws IOException {
        W5.l_2.e(appendable, "<this>");
        if (transform != null) {
            appendable.append((CharSequence) transform.invoke(value));
        } else if (value == null || value instanceof CharSequence) {
            // A null value reaches append(CharSequence), which appends the four characters "null".
            appendable.append((CharSequence) value);
        } else if (value instanceof Character) {
            appendable.append(((Character) value).charValue());
        } else {
            appendable.append(String.valueOf(value));
        }
    }
}
