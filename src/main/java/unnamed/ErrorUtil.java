/*
 * Reports a bad argument to a parser.
 */
package unnamed;

public final class ErrorUtil {
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
