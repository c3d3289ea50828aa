/*
 * Runs one update action chosen by mode against the shared AndroidUpdateController: dismissing the
 * offer, opening the store page, cancelling a download, starting an install, or resuming after a
 * permission or confirmation step. Every branch except the store branch reads and changes
 * controller state while holding controller.lock, so these actions serialize with each other. Work
 * outside the lock is handed off: UI refreshes go to the activity's UI thread, install work to
 * controller.executor, and follow-up steps to controller.handler. Each call returns
 * Done.INSTANCE whatever happened.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.melsadex.music.AndroidDistributionPolicy;
import com.melsadex.music.AndroidSecurityPolicy;
import com.melsadex.music.AndroidUpdateController;
import com.melsadex.music.AndroidUpdatePolicy;
import com.melsadex.music.MainActivity;
import com.melsadex.music.UpdateRunnable;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class UpdateTask implements Invokable {
    /**
     * 0 dismisses, 1 opens the store, 2 cancels, 3 installs; any other value, such as 4, takes the
     * default resume branch.
     */
    public final int mode;
    public final MainActivity activity;

    /**
     * Always builds the mode 1 task, which opens the store listing.
     */
    public UpdateTask(MainActivity activity, MainActivity.MelsadexAndroidBridge bridge) {
        this.mode = 1;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        boolean defaultAllowed = false;
        Context context = this.activity;
        switch (mode) {
            case 0: {
                AndroidUpdateController controller = AndroidUpdateController.Companion.getInstance(context);
                // The state check and the changes that follow sit in one critical section, so
                // another task cannot change the state between them.
                synchronized (controller.lock) {
                    String state = controller.stage();
                    if (AndroidUpdatePolicy.isTerminalState(state)) {
                        controller.resetSession(controller.operation);
                        controller.state = new JSONObject();
                        // Clearing the session and bumping stateVersion before persist(false)
                        // means the saved state already reflects the dismissed offer.
                        controller.stateVersion += 1L;
                        controller.operation = "";
                        controller.sha256 = "";
                        controller.persist(false);
                        WeakReference activityRef = MainActivity.activityRef;
                        // state was just replaced, so info is the serialized empty object
                        // that the UI receives.
                        String info = controller.state.toString();
                        Reference reference = MainActivity.activityRef;
                        // The activity is held weakly; if it has been collected or the reference
                        // was never set, the UI refresh is skipped, but the controller changes
                        // stay.
                        if (reference != null) {
                            Activity activity = (MainActivity) reference.get();
                            if (activity != null) {
                                activity.runOnUiThread(new JsonBroadcast(info));
                            }
                        }
                    }
                }
                return Done.INSTANCE;
            }
            case 1: {
                AndroidDistributionPolicy.DistributionDecision updateDistribution = AndroidUpdateController.Companion.getInstance(context).distributionDecision();
                Set storePackageNames = AndroidDistributionPolicy.storePackageNames;
                final String storeKind = updateDistribution.storeKind;
                String packageName = context.getPackageName();
                String manufacturer = Build.MANUFACTURER;
                if (manufacturer == null) {
                    manufacturer = "";
                }
                // A package name must be 3 to 128 characters from letters, digits, dot and
                // underscore; for example "a b" fails on the space and is replaced by the fixed
                // default, so no other text reaches the store URIs.
                Pattern pattern = Pattern.compile("[A-Za-z0-9._]{3,128}");
                if (!pattern.matcher(packageName).matches()) {
                    packageName = "com.melsadex.music";
                }
                String trimmedManufacturer = StringMatcher.trim(manufacturer).toString();
                Locale locale = Locale.ROOT;
                String lowerManufacturer = trimmedManufacturer.toLowerCase(locale);
                // Manufacturer matching is case-insensitive and ignores surrounding blanks: "
                // Samsung " trims and lowercases to "samsung" and matches.
                boolean samsung = StringMatcher.contains(lowerManufacturer, "samsung", false);
                AndroidDistributionPolicy.StoreTarget target;
                // An explicit storeKind wins; only an unrecognized kind falls back to the
                // manufacturer, so a matching manufacturer with storeKind "google_play" still gets
                // the Play target.
                if (storeKind.equals("galaxy_store")) {
                    target = new AndroidDistributionPolicy.StoreTarget("galaxy_store", "Samsung Galaxy Store", ("samsungapps://ProductDetail/" + packageName), ("https://galaxystore.samsung.com/detail/" + packageName));
                } else if (storeKind.equals("google_play")) {
                    target = new AndroidDistributionPolicy.StoreTarget("google_play", "Google Play", ("market://details?id=" + packageName), ("https://play.google.com/store/apps/details?id=" + packageName));
                } else if (samsung) {
                    target = new AndroidDistributionPolicy.StoreTarget("galaxy_store", "Samsung Galaxy Store", ("samsungapps://ProductDetail/" + packageName), ("https://galaxystore.samsung.com/detail/" + packageName));
                } else {
                    target = new AndroidDistributionPolicy.StoreTarget("google_play", "Google Play", ("market://details?id=" + packageName), ("https://play.google.com/store/apps/details?id=" + packageName));
                }

                final String webFallbackUri = target.webFallbackUri;
                String deepLinkUri = target.deepLinkUri;
                Object result;
                // startActivity either returns, giving TRUE, or throws, so result is Failure
                // only when the deep link could not be launched.
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(deepLinkUri));
                    // FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    result = Boolean.TRUE;
                } catch (Throwable failure) {
                    result = new Failure(failure);
                }

                Boolean failureValue = Boolean.FALSE;
                // A Failure counts as false, so the web fallback runs only after the deep
                // link threw.
                if (!(Boolean) (result instanceof Failure ? failureValue : result)) {
                    // The store app could not be opened; fall back to the web page, but only over https
                    URI httpUri = AndroidSecurityPolicy.parseHttpUri(webFallbackUri);
                    // If parseHttpUri returns null, defaultAllowed (false) applies and no fallback
                    // is attempted; a parsed URI must also have the https scheme.
                    if (httpUri != null ? StringMatcher.equalsIgnoreCase(httpUri.getScheme(), "https") : defaultAllowed) {
                        try {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(webFallbackUri));
                            // A failure here is swallowed, so the store branch never throws to its
                            // caller.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Throwable ignored) {
                        }
                    }
                }

                return Done.INSTANCE;
            }
            case 2: {
                AndroidUpdateController controller = AndroidUpdateController.Companion.getInstance(context);
                synchronized (controller.lock) {
                    String state = controller.stage();
                    // The old id is kept so resetSession removes the cancelled session's data,
                    // while sessionId already holds a fresh value by then.
                    if (AndroidUpdatePolicy.isInProgress(state, controller.committed)) {
                        String previousSessionId = controller.operation;
                        controller.operation = UUID.randomUUID().toString();
                        HttpURLConnection connection = controller.activeConnection;
                        if (connection != null) {
                            // Disconnecting under the lock, then nulling the field, ensures the
                            // same connection is never disconnected twice by a later cancel.
                            connection.disconnect();
                        }
                        controller.activeConnection = null;
                        controller.resetSession(previousSessionId);
                        controller.finish("cancelled", null);
                    }
                }
                return Done.INSTANCE;
            }
            case 3: {
                AndroidUpdateController controller = AndroidUpdateController.Companion.getInstance(context);
                AndroidDistributionPolicy.DistributionDecision decision = controller.distributionDecision();
                Holder sessionHolder = new Holder(5);
                Object lock = controller.lock;
                // Each break leaves this block before the executor call, so background install
                // work is queued only when the state reached "installing".
                install: {
                    synchronized (lock) {
                        // Installing is allowed only from "ready" or "permission" and only once; a
                        // second request while committed is true is ignored.
                        if (!InsetsController.setOf(new String[]{"ready", "permission"}).contains(controller.stage()) || controller.committed) {
                            break install;
                        }
                        if (!decision.allowsDirectApkSideload) {
                            controller.finish("error", "store_managed_update");
                            break install;
                        }
                        // The session id is captured under the lock so the background work is tied
                        // to the session that was current when the install was approved.
                        sessionHolder.value = controller.operation;
                        if (!controller.canInstallPackages()) {
                            // Without install permission the state moves to "permission" and a
                            // follow-up step is posted to the main thread instead of installing.
                            AndroidUpdateController.publishStage$default(controller, "permission", 100, 4);
                            String sessionId = (String) sessionHolder.value;
                            controller.handler.post(new ControllerRunnable(controller, sessionId, 0));
                            break install;
                        }
                        AndroidUpdateController.publishStage$default(controller, "installing", 0, 4);
                    }
                    // Queued after the lock is released, so the install work runs without holding
                    // controller.lock on this thread.
                    controller.executor.execute(new UpdateRunnable(controller, sessionHolder, 0));
                }
                return Done.INSTANCE;
            }
            // Resumes a paused install: from "permission" it returns to "ready" once installs may
            // be requested, or posts the permission step again; from "confirmation" it posts the
            // confirmation step for the current session.
            default: {
                AndroidUpdateController controller = AndroidUpdateController.Companion.getInstance(context);
                synchronized (controller.lock) {
                    String state = controller.stage();
                    if (ObjectUtil.areEqual(state, "permission")) {
                        if (controller.canInstallPackages()) {
                            AndroidUpdateController.publishStage$default(controller, "ready", 100, 4);
                        } else {
                            String sessionId = controller.operation;
                            controller.handler.post(new ControllerRunnable(controller, sessionId, 0));
                        }
                    } else if (ObjectUtil.areEqual(state, "confirmation")) {
                        String sessionId = controller.operation;
                        controller.handler.post(new UpdateRunnable(controller, sessionId, 1));
                    }
                }
                return Done.INSTANCE;
            }
        }
    }

    /**
     * Builds a task for any mode; values outside 0 to 3 run the default resume branch.
     */
    public UpdateTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
