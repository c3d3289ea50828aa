/*
 * A disposable action, run once when a subscription ends.
 */
package unnamed;

public interface Disposable {
    void dispose();
}
