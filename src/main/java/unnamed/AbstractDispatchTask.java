/*
 * Adds no members to TaskBase; it only declares an abstract subtype.
 */
package unnamed;

public abstract class AbstractDispatchTask extends TaskBase {
}
