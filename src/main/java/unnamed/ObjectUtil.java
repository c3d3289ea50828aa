/*
 * Null-safe equality shared by the app's checks. Kept a plain, non-final class because
 * ComponentSpec uses ObjectUtil[] as its filter type.
 */
package unnamed;

public class ObjectUtil {
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
