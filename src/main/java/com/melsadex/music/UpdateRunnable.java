/*
 * Runs one of two update steps on a controller, chosen by the action code. Action 0 installs the
 * operation id held in a Holder; any other code shows the install confirmation for an operation id
 * string. Both steps take the controller's lock before reading or changing its shared fields
 * (operation, stage, promptActive, committed, sessionId), so they can run on other threads
 * alongside the controller.
 */
package com.melsadex.music;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.Serializable;
import java.lang.ref.Reference;

import unnamed.Holder;
import unnamed.ObjectUtil;
import unnamed.Failure;

public final class UpdateRunnable
implements Runnable {
    /**
     * 0 selects the install branch; any other value, for example 1, falls to the default branch
     * and shows the confirmation.
     */
    public final int action;
    public final AndroidUpdateController controller;
    /**
     * Must be a Holder wrapping a String for action 0, and a String for other actions; the casts
     * in run throw otherwise.
     */
    public final Serializable argument;

    public UpdateRunnable(AndroidUpdateController androidUpdateController, Serializable serializable, int n) {
        this.action = n;
        this.controller = androidUpdateController;
        this.argument = serializable;
    }

    @Override
    public final void run() {
        switch (this.action) {
            default: {
                AndroidUpdateController updateController = this.controller;
                String operation = (String)this.argument;
                synchronized (updateController.lock) {
                    // Skip the run if a newer operation has replaced this one, or if the
                    // controller is no longer at the "confirmation" stage.
                    if (!ObjectUtil.areEqual(updateController.operation, operation) || !ObjectUtil.areEqual(updateController.stage(), "confirmation")) return;
                    // The confirmation was already launched once, so a repeated run does nothing.
                    if (updateController.promptActive) return;
                    Reference<?> activityRef = updateController.activityRef;
                    Activity activity = activityRef != null ? (Activity)activityRef.get() : null;
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                        // no usable activity to show the confirmation in
                        updateController.notifyUser(false);
                        return;
                    }
                    try {
                        Intent intent = updateController.confirmationIntent;
                        if (intent == null) throw new AndroidUpdateController.UpdateFailure("confirmation_missing");
                        // Set before launching, so a later run returns early even while the
                        // installer screen is open.
                        updateController.promptActive = true;
                        activity.startActivity(intent);
                    }
                    catch (Exception exception) {
                        // A missing intent (UpdateFailure) and a launch error both end here with
                        // the same reason.
                        updateController.finish("error", "confirmation_unavailable");
                    }
                    return;
                }
            }
            case 0: {
                AndroidUpdateController updateController = this.controller;
                Holder holder = (Holder)this.argument;
                try {
                    updateController.install((String)holder.value);
                }
                catch (AndroidUpdateController.Cancelled cancelled) {
                    // a cancelled update is not reported as a failure
                }
                catch (Exception exception) {
                    synchronized (updateController.lock) {
                        // The failure belongs to an operation that was since replaced, so it is
                        // dropped.
                        if (!ObjectUtil.areEqual(updateController.operation, (String)holder.value)) {
                            return;
                        }
                        PackageInstaller.SessionInfo sessionInfo;
                        // Only a committed session is looked up; if getSessionInfo throws, the Failure
                        // wrapper turns the result into null, which keeps committed unchanged.
                        if (updateController.committed) {
                            Object result;
                            try {
                                result = updateController.packageInstaller.getSessionInfo(updateController.sessionId);
                            }
                            catch (Throwable throwable) {
                                result = new Failure(throwable);
                            }
                            if (result instanceof Failure) {
                                result = null;
                            }
                            sessionInfo = (PackageInstaller.SessionInfo)result;
                        } else {
                            sessionInfo = null;
                        }
                        // The installer reports the session as not committed, so the earlier
                        // commit no longer counts.
                        if (sessionInfo != null && !updateController.isSessionCommitted(sessionInfo)) {
                            updateController.committed = false;
                        }
                        // a committed session may still finish, so wait for its result
                        if (updateController.committed) {
                            // Reuse the last stored percent, or 95 if the state has none.
                            int n = updateController.state.optInt("percent", 95);
                            updateController.publishStage(n, "installing", "installation_result_pending");
                            updateController.recover(null);
                            updateController.scheduleRecovery();
                            return;
                        }
                        // An UpdateFailure carries its own reason; any other exception is reported
                        // as "installer_failed".
                        AndroidUpdateController.UpdateFailure updateFailure = exception instanceof AndroidUpdateController.UpdateFailure ? (AndroidUpdateController.UpdateFailure)exception : null;
                        updateController.finish("error", updateFailure != null ? updateFailure.reason : "installer_failed");
                        return;
                    }
                }
                return;
            }
        }
    }
}
