/*
 * Something that can be cancelled.
 */
package unnamed;

public interface n9 {
    void cancel();
}
