/*
 * Runs one of two hand-overs, chosen by kind. 0: the installer's status intent goes to the update
 * controller, and the receiver's callback then finishes the broadcast, also on failure. 3: fetched
 * artwork is applied to the media service while its URL is still the service's cover, and the
 * session and notification are republished.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;

import com.melsadex.music.AndroidUpdateController;
import com.melsadex.music.MelsadexMediaService;

public final class ArtworkSetter implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public ArtworkSetter(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    ((AndroidUpdateController) this.second).onInstallStatus((Intent) this.first);
                } finally {
                    ((ReceiverCallback) this.third).invoke();
                }
                return;
            default:
                MelsadexMediaService service = (MelsadexMediaService) this.first;
                if (ObjectUtil.areEqual(this.second, service.artworkUrl)) {
                    service.artwork = (Bitmap) this.third;
                    service.refreshPlaybackState();
                }
        }
    }
}
