/*
 * Starts an update download for the page. invoke, on the main thread, refuses when the app's
 * distribution does not allow installing APKs itself (store_managed_update); otherwise it releases
 * the previous operation, starts a new one with a fresh id and the expected hash at stage
 * "preparing", and queues itself on the controller's executor. run downloads there and ends any
 * failure of a still-active operation as stage "error" with its reason.
 */
package unnamed;

import com.melsadex.music.AndroidDistributionPolicy;
import com.melsadex.music.AndroidUpdateController;
import com.melsadex.music.MainActivity;

import java.util.UUID;

import org.json.JSONObject;

public final class DownloadTask implements Invokable, Runnable {
    public final MainActivity activity;
    public final String url;
    public final String sha256;
    public String operation;

    public DownloadTask(MainActivity activity, String url, String sha256) {
        this.activity = activity;
        this.url = url;
        this.sha256 = sha256;
    }

    @Override
    public final Object invoke() {
        AndroidUpdateController controller = AndroidUpdateController.Companion.getInstance(this.activity);
        AndroidDistributionPolicy.DistributionDecision decision = controller.distributionDecision();
        synchronized (controller.lock) {
            if (!decision.allowsDirectApkSideload) {
                controller.finish("error", "store_managed_update");
                return Done.INSTANCE;
            }
            controller.resetSession(controller.operation);
            this.operation = UUID.randomUUID().toString();
            controller.operation = this.operation;
            controller.sha256 = this.sha256 != null ? this.sha256 : "";
            controller.state = new JSONObject();
            AndroidUpdateController.publishStage$default(controller, "preparing", 0, 4);
            controller.persist(true);
        }
        controller.executor.execute(this);
        return Done.INSTANCE;
    }

    @Override
    public final void run() {
        AndroidUpdateController controller = AndroidUpdateController.Companion.getInstance(this.activity);
        try {
            controller.download(this.operation, this.url, this.sha256);
        } catch (AndroidUpdateController.Cancelled cancelled) {
            // a replaced or finished operation stops quietly
        } catch (Throwable error) {
            synchronized (controller.lock) {
                try {
                    controller.ensureActive(this.operation);
                } catch (AndroidUpdateController.Cancelled cancelled) {
                    return;
                }
                controller.finish("error", error instanceof AndroidUpdateController.UpdateFailure
                        ? ((AndroidUpdateController.UpdateFailure) error).reason : "download_failed");
            }
        }
    }
}
