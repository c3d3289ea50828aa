/*
 * Visits type descriptions.
 */
package unnamed;

public interface TypeVisitor {
    Object visit(TypeDescription type);
}
