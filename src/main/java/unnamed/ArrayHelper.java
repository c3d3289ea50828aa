/*
 * Tells whether an array holds a value, compared with null-safe equality.
 */
package unnamed;

public final class ArrayHelper {
    public static boolean contains(Object[] array, Object value) {
        for (Object item : array) {
            if (ObjectUtil.areEqual(item, value)) {
                return true;
            }
        }
        return false;
    }
}
