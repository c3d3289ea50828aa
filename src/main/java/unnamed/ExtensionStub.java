/*
 * Declares no members of its own; all behaviour comes from ExtensionBase.
 */
package unnamed;

public final class ExtensionStub extends ExtensionBase {
}
