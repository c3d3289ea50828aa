/*
 * Flag bits of a type description; a plain type has none.
 */
package unnamed;

public final class TypeFlags {
    public static int defaultFlags() {
        return 0;
    }
}
