/*
 * Builds notifications on the playback channel that MelsadexMediaService creates.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

public final class CompatApi {
    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, "melsadex_playback_channel");
    }
}
