/*
 * One subscriber: its live subscriptions and the action that releases it.
 */
package unnamed;

import java.util.ArrayList;

public final class Subscriber {
    public final ArrayList<CancellableSubscription> subscriptions = new ArrayList<>();
    public Disposable disposable;
}
