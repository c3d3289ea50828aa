/*
 * How a type argument varies with its bound.
 */
package unnamed;

public enum Variance {
    INVARIANT, IN, OUT
}
