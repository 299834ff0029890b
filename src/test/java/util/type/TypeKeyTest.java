/*
 * Checks that TypeKey gives equal keys, and therefore map hits, for equal generic types. It also
 * checks that keys for different type arguments differ, and what getRawType and toString report.
 * The two fields exist only to supply List<String> and List<Integer> through reflection.
 */
package util.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeKeyTest {
    List<String> strings;
    List<Integer> integers;

    /** Keys of the same generic type, reached by two routes, find the same map entry. */
    @Test
    public void keysOfEqualGenericTypesMeetInAMap() throws Exception {
        Type strings = TypeKeyTest.class.getDeclaredField("strings").getGenericType();
        // A second, separate getGenericType call on the same field gives a key built from a
        // different call. Finding the entry with it shows that keys compare by type, not by call.
        Type sameStrings = TypeKeyTest.class.getDeclaredField("strings").getGenericType();
        Type integers = TypeKeyTest.class.getDeclaredField("integers").getGenericType();
        Map<TypeKey, String> cache = new HashMap<>();
        cache.put(TypeKey.of(strings), "strings");

        assertEquals("strings", cache.get(TypeKey.of(sameStrings)));
        assertNotEquals(TypeKey.of(strings), TypeKey.of(integers));
        assertEquals(List.class, TypeKey.of(strings).getRawType());
        // toString spells out the full parameterized name, type argument included.
        assertEquals("java.util.List<java.lang.String>", TypeKey.of(strings).toString());
    }
}
