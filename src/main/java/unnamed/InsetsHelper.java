/*
 * Two jobs under one name. Built with a view, it is the view whose legacy system UI flags the
 * insets controllers set. Built with kind 19 and the process lifecycle owner, it is the owner's
 * delayed stop check: with nothing started and a pause already sent, ON_STOP is dispatched.
 */
package unnamed;

import android.view.View;

import androidx.lifecycle.Lifecycle;

public final class InsetsHelper implements Runnable {
    public final View view;
    public final int kind;
    public final Object owner;

    public InsetsHelper(View view) {
        this.view = view;
        this.kind = 0;
        this.owner = null;
    }

    public InsetsHelper(int kind, Object owner) {
        this.view = null;
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        LifecycleOwnerImpl lifecycleOwner = (LifecycleOwnerImpl) this.owner;
        if (lifecycleOwner.startedCount == 0 && lifecycleOwner.resumeDispatchPending) {
            lifecycleOwner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            lifecycleOwner.stopDispatchPending = true;
        }
    }
}
