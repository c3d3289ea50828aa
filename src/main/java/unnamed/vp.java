/*
 * The lifecycle registry of one owner. d dispatches an event to every observer and remembers the
 * latest one; a adds an observer once and catches it up on the events it missed up to that state,
 * so adding the same observer again does nothing.
 */
package unnamed;

import java.util.ArrayList;

public final class vp {
    public final tp owner;
    public final ArrayList<LifecycleCallbacks> observers = new ArrayList<>();
    /**
     * The latest event dispatched, null before the first one.
     */
    public LifecycleEvent state;

    public vp(tp owner) {
        this.owner = owner;
    }

    public final void a(LifecycleCallbacks observer) {
        if (this.observers.contains(observer)) {
            return;
        }
        this.observers.add(observer);
        if (this.state != null) {
            for (LifecycleEvent event : LifecycleEvent.values()) {
                if (event.ordinal() > this.state.ordinal()) {
                    break;
                }
                dispatch(observer, event);
            }
        }
    }

    public final void d(LifecycleEvent event) {
        this.state = event;
        for (LifecycleCallbacks observer : new ArrayList<>(this.observers)) {
            dispatch(observer, event);
        }
    }

    public final void dispatch(LifecycleCallbacks observer, LifecycleEvent event) {
        switch (event) {
            case ON_CREATE:
                observer.f(this.owner);
                return;
            case ON_START:
                observer.a(this.owner);
                return;
            case ON_RESUME:
                observer.b(this.owner);
                return;
            case ON_PAUSE:
                observer.c(this.owner);
                return;
            case ON_STOP:
                observer.d(this.owner);
                return;
            default:
                observer.e(this.owner);
        }
    }
}
