/*
 * Copies a list into an insertion-ordered set, dropping repeats.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CollectionHelper {
    public static Set toSet(List list) {
        return new LinkedHashSet(list);
    }
}
