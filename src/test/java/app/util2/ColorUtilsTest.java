package app.util2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The byte-weighed truncation of the calendar's titles. */
public class ColorUtilsTest {

    @Test
    public void lastCharacterCountsTowardsTheLimit() {
        assertEquals("abc...", ColorUtils.truncateBytes("abcd", 3));
        assertEquals("abc", ColorUtils.truncateBytes("abc", 3));
        // A three-byte character weighs 2: two of them fill 4 and the third passes it.
        assertEquals("コナ...", ColorUtils.truncateBytes("コナン", 4));
    }
}
