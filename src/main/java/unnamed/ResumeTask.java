/*
 * Runs one of three jobs chosen by kind: 1 a recovery pass of the update controller, 5 the
 * bridge's Invokable on the main thread, 6 the process lifecycle owner's delayed pause check (with
 * nothing resumed, ON_PAUSE is dispatched and a later resume must dispatch ON_RESUME again).
 */
package unnamed;

import androidx.lifecycle.Lifecycle;

import com.melsadex.music.AndroidUpdateController;

public final class ResumeTask implements Runnable {
    public final int kind;
    public final Object arg;

    public ResumeTask(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                ((AndroidUpdateController) this.arg).recover(null);
                return;
            case 5:
                ((Invokable) this.arg).invoke();
                return;
            default:
                LifecycleOwnerImpl owner = (LifecycleOwnerImpl) this.arg;
                if (owner.resumedCount == 0) {
                    owner.resumeDispatchPending = true;
                    owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
        }
    }
}
