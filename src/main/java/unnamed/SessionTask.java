/*
 * Serves a call registry on the dispatcher's executor: with no current subscriber, the first one
 * registered becomes current.
 */
package unnamed;

public final class SessionTask implements Runnable {
    public final CallRegistry registry;
    public final Dispatcher dispatcher;

    public SessionTask(CallRegistry registry, Dispatcher dispatcher) {
        this.registry = registry;
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        CallRegistry registry = this.registry;
        if (registry.current == null && !registry.subscribers.isEmpty()) {
            registry.current = registry.subscribers.get(0);
        }
    }
}
