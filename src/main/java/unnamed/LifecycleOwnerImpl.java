/*
 * Counts resume notifications for a process-wide lifecycle owner and forwards ON_RESUME to its
 * registry on the first one.
 */
package unnamed;

import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public final class LifecycleOwnerImpl implements LifecycleOwner {
    public static final LifecycleOwnerImpl instance = new LifecycleOwnerImpl();
    public Handler delayHandler;
    public final LifecycleRegistry registry = new LifecycleRegistry(this);
    public int resumedCount;
    public final ResumeTask resumeRunnable = new ResumeTask(6, this);
    public boolean resumeDispatchPending = true;
    public final InsetsHelper pauseRunnable = new InsetsHelper(19, this);
    public boolean stopDispatchPending = true;
    public int startedCount;

    public final void notifyResumed() {
        if (++resumedCount == 1) {
            // If a dispatch is still owed, ON_RESUME is sent at once. Otherwise the delayed
            // resumeRunnable is cancelled, which requires delayHandler to be set by then.
            if (resumeDispatchPending) {
                registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
                resumeDispatchPending = false;
                return;
            }
            delayHandler.removeCallbacks(resumeRunnable);
        }
    }

    @Override
    public final LifecycleRegistry getLifecycle() {
        return registry;
    }
}
