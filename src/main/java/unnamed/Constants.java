/*
 * A shared constant read by the dispatch tasks.
 */
package unnamed;

public final class Constants {
    public static final int value = 0;
}
