package d6;

abstract class n_2 extends m_2 {

    /**
     * Parses the string as an [Int] number and returns the result or `null` if the string is not a valid representation of a number.
     */
    public static Integer f(String s) {
        W5.l_2.e(s, "<this>");
        return g(s, 10);
    }

    /**
     * Parses the string as an [Int] number and returns the result or `null` if the string is not a valid representation of a number.
     */
    public static final Integer g(String s, int radix) {
        W5.l_2.e(s, "<this>");
        a_2.a(radix);
        int length = s.length();
        if (length == 0) {
            return null;
        }
        // The value is built as a negative number, which can reach Integer.MIN_VALUE. It is
        // negated at the end for positive input.
        int result = 0;
        char firstChar = s.charAt(0);
        int compare = W5.l_2.f(firstChar, 48);
        // Positive input may only go down to -Integer.MAX_VALUE, and a leading '-' widens the
        // limit to Integer.MIN_VALUE. So "2147483648" gives null while "-2147483648" parses.
        int limit = -2147483647;
        int start;
        boolean isNegative;
        if (compare < 0) {
            start = 1;
            if (length == 1) {  // 単独の+/-は無効
                return null;
            }
            if (firstChar == '-') {
                limit = Integer.MIN_VALUE;
                isNegative = true;
            } else {
                if (firstChar != '+') {
                    return null;
                }
                isNegative = false;
            }
        } else {
            isNegative = false;
            start = 0;
        }
        int limitForMaxRadix = -59652323;  // Integer.MIN_VALUE / 36
        for (int i = start; i < length; i++) {
            int digit = a_2.b(s.charAt(i), radix);
            if (digit < 0) {
                return null;
            }
            // The cheap radix-36 bound is checked first. The first time it trips, the bound is
            // narrowed to limit / radix, e.g. -214748364 for radix 10, and tripping again means
            // overflow.
            if (result < limitForMaxRadix) {
                // narrow the limit to the actual radix once
                if (limitForMaxRadix != -59652323) {
                    return null;
                }
                limitForMaxRadix = limit / radix;
                if (result < limitForMaxRadix) {
                    return null;
                }
            }
            int multiplied = result * radix;
            // Comparing against limit + digit keeps the check itself from overflowing, since
            // multiplied - digit must not go below limit.
            if (multiplied < limit + digit) {
                return null;
            }
            result = multiplied - digit;
        }
        // Negating cannot overflow, because positive results were held at or above
        // -Integer.MAX_VALUE.
        return isNegative ? Integer.valueOf(result) : Integer.valueOf(-result);
    }

    /**
     * Parses the string as a [Long] number and returns the result or `null` if the string is not a valid representation of a number.
     */
    public static Long h(String s) {
        W5.l_2.e(s, "<this>");
        return i(s, 10);
    }

    /**
     * Parses the string as a [Long] number and returns the result or `null` if the string is not a valid representation of a number.
     */
    public static final Long i(String s, int radix) {
        W5.l_2.e(s, "<this>");
        a_2.a(radix);
        int length = s.length();
        if (length == 0) {
            return null;
        }
        int start = 0;
        char firstChar = s.charAt(0);
        int compare = W5.l_2.f(firstChar, 48);
        // This uses the same scheme as g, with long. Positive input is bounded by -Long.MAX_VALUE,
        // and a leading '-' widens it to Long.MIN_VALUE.
        long limit = -9223372036854775807L;
        boolean isNegative;
        if (compare < 0) {
            // This is cleared again below when the sign is '+'.
            isNegative = true;
            if (length == 1) {  // 単独の+/-は無効
                return null;
            }
            if (firstChar == '-') {
                limit = Long.MIN_VALUE;
                start = 1;
            } else {
                if (firstChar != '+') {
                    return null;
                }
                isNegative = false;
                start = 1;
            }
        } else {
            isNegative = false;
        }
        long result = 0L;
        long limitForMaxRadix = -256204778801521550L;  // Long.MIN_VALUE / 36
        for (int i = start; i < length; i++) {
            int digit = a_2.b(s.charAt(i), radix);
            if (digit < 0) {
                return null;
            }
            // Same once-only narrowing as in g, to limit / radix.
            if (result < limitForMaxRadix) {
                // narrow the limit to the actual radix once
                if (limitForMaxRadix != -256204778801521550L) {
                    return null;
                }
                limitForMaxRadix = limit / radix;
                if (result < limitForMaxRadix) {
                    return null;
                }
            }
            long multiplied = result * radix;
            long digitValue = digit;
            if (multiplied < limit + digitValue) {
                return null;
            }
            result = multiplied - digitValue;
        }
        // Negating cannot overflow, as positive results stay at or above -Long.MAX_VALUE.
        return isNegative ? Long.valueOf(result) : Long.valueOf(-result);
    }

}
