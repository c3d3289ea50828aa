/*
 * A mutable int shared between the sign-in dialog's parts; it holds the reload counters.
 */
package unnamed;

public final class FlagHolder {
    public int value;
}
