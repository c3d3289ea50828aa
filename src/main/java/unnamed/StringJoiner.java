/*
 * Marks a call site that needs a newer SDK level; the caller has already checked it, so there is
 * nothing to do here.
 */
package unnamed;

public final class StringJoiner {
    public static void prepare() {
    }
}
