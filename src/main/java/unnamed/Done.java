/*
 * The one "no value" result that tasks and callbacks return.
 */
package unnamed;

public final class Done {
    public static final Done INSTANCE = new Done();
}
