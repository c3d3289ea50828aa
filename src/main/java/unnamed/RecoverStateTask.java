/*
 * The recovery pass a new controller queues, tagged with the state version it saw.
 */
package unnamed;

import com.melsadex.music.AndroidUpdateController;

public final class RecoverStateTask implements Runnable {
    public final AndroidUpdateController controller;
    public final long version;

    public RecoverStateTask(AndroidUpdateController controller, long version) {
        this.controller = controller;
        this.version = version;
    }

    @Override
    public final void run() {
        this.controller.recover(Long.valueOf(this.version));
    }
}
