/*
 * The base that ExtensionStub extends; it declares no members.
 */
package unnamed;

public class ExtensionBase {
}
