/*
 * Views an array as a fixed-size list backed by it.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ArrayUtil {
    public static <T> List<T> asList(T[] values) {
        return Arrays.asList(values);
    }
}
