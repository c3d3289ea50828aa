/*
 * Builds a fixed-size list over the given values, in their order.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListUtil {
    @SafeVarargs
    public static <T> List<T> listOf(T... values) {
        return Arrays.asList(values);
    }
}
