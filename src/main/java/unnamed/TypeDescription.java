/*
 * A type description, as the type model's derivations return it.
 */
package unnamed;

public interface TypeDescription {
}
