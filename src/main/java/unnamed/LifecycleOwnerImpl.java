/*
 * Counts resume notifications for a process-wide lifecycle owner and forwards ON_RESUME to its
 * registry on the first one.
 */
package unnamed;

import android.os.Handler;

public final class LifecycleOwnerImpl implements tp {
    public static final LifecycleOwnerImpl instance = new LifecycleOwnerImpl();
    public Handler delayHandler;
    public final vp registry = new vp(this);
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
                registry.d(LifecycleEvent.ON_RESUME);
                resumeDispatchPending = false;
                return;
            }
            delayHandler.removeCallbacks(resumeRunnable);
        }
    }

    @Override
    public final vp d() {
        return registry;
    }
}
