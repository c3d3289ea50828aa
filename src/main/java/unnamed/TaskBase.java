/*
 * The base of dispatch tasks; it declares no members.
 */
package unnamed;

public abstract class TaskBase {
}
