package d6;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

abstract class h_2 extends g_2 {

    // Returns a function that prefixes a line with the given indent
    private static final V5.l_2 b(String indent) {
        final class _b extends W5.m_2 implements V5.l_2 {
            _b() {
                super(1);
            }

            public final String c(String line) {
                W5.l_2.e(line, "line");
                return indent + line;
            }

            @Override
            public Object invoke(Object o) {
                return c((String) o);
            }
        }
        // An empty indent reuses the shared identity instance instead of creating a prefixing one.
        return indent.length() == 0 ? h_2$a.b : new _b();
    }

    // Number of leading whitespace characters of the line
    private static final int c(String s) {
        int length = s.length();
        int i = 0;
        while (true) {
            if (i < length) {
                if (a_2.c(s.charAt(i))) {
                    i++;
                    continue;
                }
            } else {
                // If every character passes the check, the line length is returned.
                i = -1;
            }
            return i == -1 ? s.length() : i;
        }
    }

    /**
     * Replaces leading indentation of this string with [newIndent].
     *
     * Note that a blank line (empty or consisting only of whitespace characters) does not take part in common indent calculation.
     */
    public static final String d(String s, String newIndent) {
        W5.l_2.e(s, "<this>");
        W5.l_2.e(newIndent, "newIndent");
        List lines = p_2.J(s);
        Iterable lineIterable = (Iterable) lines;
        ArrayList nonBlankLines = new ArrayList<>();
        for (Object line : lineIterable) {
            if (!f_2.k((String) line)) {
                nonBlankLines.add(line);
            }
        }
        Collection indents = new ArrayList<>(L5.m_2.j(nonBlankLines, 10));
        Iterator iterator = nonBlankLines.iterator();
        while (iterator.hasNext()) {
            indents.add(c((String) iterator.next()));
        }
        Integer minimumIndent = (Integer) L5.m_2.z(indents);
        int index = 0;
        // With no lines counted, the common indent is 0 and nothing is trimmed.
        int minCommonIndent = minimumIndent != null ? minimumIndent.intValue() : 0;
        // This is a capacity hint only: a 40-character text of 3 lines with newIndent "  " gives
        // 46.
        int resultSizeEstimate = s.length() + newIndent.length() * lines.size();
        V5.l_2 indentAddFunction = b(newIndent);
        int lastIndex = L5.m_2.e(lines);
        Iterable indexedLines = (Iterable) lines;
        Collection result = new ArrayList<>();
        for (Object element : indexedLines) {
            int nextIndex = index + 1;
            if (index < 0) {
                L5.m_2.i();
            }
            String line = (String) element;
            // blank first and last lines are dropped
            if (index != 0 && index != lastIndex || !f_2.k(line)) {
                String trimmed = r_2.c0(line, minCommonIndent);
                if (trimmed != null) {
                    String indented = (String) indentAddFunction.invoke(trimmed);
                    if (indented != null) {
                        line = indented;
                    }
                }
            } else {
                // A dropped line becomes null and is skipped below, so the result can have fewer
                // lines than the input.
                line = null;
            }
            if (line != null) {
                result.add(line);
            }
            index = nextIndex;
        }
        // Kept lines are joined with "\n" into a builder sized by the estimate.
        String joined = ((StringBuilder) L5.m_2.u(result, new StringBuilder(resultSizeEstimate), "\n", null, null, 0, null, null, 124,
                null)).toString();
        W5.l_2.d(joined, "mapIndexedNotNull { inde\u2026\"\\n\")\n        .toString()");
        return joined;
    }

    /**
     * Detects a common minimal indent of all the input lines, removes it from every line and also removes the first and the last lines if they are blank (notice difference [blank] vs [empty])
     */
    public static String e(String s) {
        W5.l_2.e(s, "<this>");
        // An empty new indent uses the identity function, so lines are only trimmed.
        return d(s, "");
    }
}
