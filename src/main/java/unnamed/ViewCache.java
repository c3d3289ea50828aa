/*
 * A weak per-view cache shared by the view helpers; entries go with their views.
 */
package unnamed;

import java.util.WeakHashMap;

public final class ViewCache {
    public static final WeakHashMap cache = new WeakHashMap();
}
