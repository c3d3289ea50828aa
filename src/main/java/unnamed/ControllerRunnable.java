/*
 * A main-thread step of one update operation, chosen by kind. 0, the permission step: while the
 * operation waits at stage "permission", the attached activity opens this package's
 * unknown-sources settings. 1, the delayed recovery: the recovery gate is cleared for the
 * operation and a recovery pass is queued on the controller's executor.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.melsadex.music.AndroidUpdateController;

import java.lang.ref.Reference;

public final class ControllerRunnable implements Runnable {
    public final AndroidUpdateController controller;
    public final String operation;
    public final int kind;

    public ControllerRunnable(AndroidUpdateController controller, String operation, int kind) {
        this.controller = controller;
        this.operation = operation;
        this.kind = kind;
    }

    @Override
    public final void run() {
        AndroidUpdateController controller = this.controller;
        switch (this.kind) {
            case 0:
                synchronized (controller.lock) {
                    if (!ObjectUtil.areEqual(controller.operation, this.operation) || !ObjectUtil.areEqual(controller.stage(), "permission")) {
                        return;
                    }
                }
                Reference reference = controller.activityRef;
                Activity activity = reference != null ? (Activity) reference.get() : null;
                if (activity == null) {
                    return;
                }
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (Throwable ignored) {
                }
                return;
            default:
                synchronized (controller.lock) {
                    if (ObjectUtil.areEqual(controller.recoveryGate.pendingOperation, this.operation)) {
                        controller.recoveryGate.pendingOperation = null;
                    }
                }
                controller.executor.execute(new ResumeTask(1, controller));
        }
    }
}
