/*
 * A unit of work with a result; the bridge hands these to the main thread through postToMain.
 */
package unnamed;

public interface Invokable {
    Object invoke();
}
