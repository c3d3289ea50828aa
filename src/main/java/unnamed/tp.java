/*
 * Something with a lifecycle: it hands out the registry its observers are added to.
 */
package unnamed;

public interface tp {
    vp d();
}
