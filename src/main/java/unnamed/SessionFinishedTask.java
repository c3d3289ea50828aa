/*
 * The installer finished a session: for the controller's current session, a recovery pass works
 * out the result.
 */
package unnamed;

import com.melsadex.music.AndroidUpdateController;

public final class SessionFinishedTask implements Runnable {
    public final AndroidUpdateController controller;
    public final int sessionId;

    public SessionFinishedTask(AndroidUpdateController controller, int sessionId) {
        this.controller = controller;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        synchronized (this.controller.lock) {
            if (this.sessionId != this.controller.sessionId) {
                return;
            }
            this.controller.recover(null);
        }
    }
}
