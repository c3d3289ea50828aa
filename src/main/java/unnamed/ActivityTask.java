/*
 * Bluetooth auto-off for car mode. Variant 0 follows a removed Bluetooth audio output; 1 (a
 * profile disconnect) and 2 (an ACL disconnect) act only when no Bluetooth output is left. In car
 * mode with auto-off on, car mode ends (bars back, portrait) and the page is told.
 */
package unnamed;

import android.media.AudioManager;

import com.melsadex.music.MainActivity;

public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final int variant;

    public ActivityTask(MainActivity activity, int variant) {
        this.activity = activity;
        this.variant = variant;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (!activity.carMode || !activity.autoOffBluetooth) {
            return;
        }
        if (this.variant != 0) {
            Object service = activity.getSystemService("audio");
            if (service instanceof AudioManager && MainActivity.hasBluetoothOutput((AudioManager) service)) {
                return;
            }
        }
        activity.carMode = false;
        activity.applySystemBars();
        MainActivity.Companion.emitEvent("carModeOff", null);
    }
}
