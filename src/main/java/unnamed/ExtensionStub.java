/*
 * Declares no members of its own; all behaviour comes from s.
 */
package unnamed;

public final class ExtensionStub extends s {
}
