/*
 * The subscribers of one call, and the one currently served.
 */
package unnamed;

import java.util.ArrayList;

public final class CallRegistry {
    public final ArrayList<Subscriber> subscribers = new ArrayList<>();
    public Subscriber current;
}
