/*
 * Undoes one subscription link between a CallRegistry and a Subscriber, removing it from both
 * sides and releasing the subscriber's disposable.
 */
package unnamed;

public final class CancellableSubscription implements Cancellable {
    public final CallRegistry owner;
    public final Subscriber subscriber;

    public CancellableSubscription(CallRegistry owner, Subscriber subscriber) {
        subscriber.getClass();
        this.owner = owner;
        this.subscriber = subscriber;
    }

    @Override
    public final void cancel() {
        CallRegistry callRegistry = this.owner;
        callRegistry.subscribers.remove(this.subscriber);
        // The registry's current subscriber is cleared only when it is this one, so cancelling
        // another link leaves it in place.
        if (ObjectUtil.areEqual(callRegistry.current, this.subscriber)) {
            Subscriber subscriber = this.subscriber;
            subscriber.getClass();
            callRegistry.current = null;
        }
        Subscriber subscriber2 = this.subscriber;
        subscriber2.getClass();
        subscriber2.subscriptions.remove(this);
        Subscriber subscriber3 = this.subscriber;
        // The disposable is run and then nulled, so a second cancel does not run it again.
        Disposable callback = subscriber3.disposable;
        if (callback != null) {
            callback.dispose();
        }
        subscriber3.disposable = null;
    }
}
