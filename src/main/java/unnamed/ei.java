/*
 * A disposable action, run once when a subscription ends.
 */
package unnamed;

public interface ei {
    void a();
}
