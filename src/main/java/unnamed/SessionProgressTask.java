/*
 * The installer reports progress on a session: for the controller's current, committed session
 * at stage "installing", the percent (kept between 95 and 99) is published.
 */
package unnamed;

import com.melsadex.music.AndroidUpdateController;

public final class SessionProgressTask implements Runnable {
    public final AndroidUpdateController controller;
    public final int sessionId;
    public final float progress;

    public SessionProgressTask(AndroidUpdateController controller, int sessionId, float progress) {
        this.controller = controller;
        this.sessionId = sessionId;
        this.progress = progress;
    }

    @Override
    public final void run() {
        AndroidUpdateController controller = this.controller;
        synchronized (controller.lock) {
            if (this.sessionId == controller.sessionId && controller.committed && ObjectUtil.areEqual(controller.stage(), "installing")) {
                AndroidUpdateController.publishStage$default(controller, "installing", InsetsController.coerceIn((int) (this.progress * 100), 95, 99), 4);
            }
        }
    }
}
