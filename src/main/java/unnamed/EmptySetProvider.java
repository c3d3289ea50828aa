/*
 * The shared immutable empty set.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public final class EmptySetProvider {
    public static final Set EMPTY = Collections.emptySet();
}
