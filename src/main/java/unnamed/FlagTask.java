/*
 * Applies one flag from the page to the activity, chosen by kind: 0 background playback (also
 * telling the media service to hold or drop its locks), 1 video fullscreen, 3 clip mode and 4 car
 * mode (each then re-applies the system bars), 2 Bluetooth auto-off for car mode, which is saved
 * so the next activity reads it back.
 */
package unnamed;

import android.content.Intent;

import com.melsadex.music.MainActivity;
import com.melsadex.music.MelsadexMediaService;

public final class FlagTask implements Invokable {
    public final MainActivity activity;
    public final boolean value;
    public final int kind;

    public FlagTask(MainActivity activity, boolean value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                activity.backgroundPlayback = this.value;
                Intent intent = new Intent(activity, MelsadexMediaService.class);
                intent.setAction("com.melsadex.music.action.ACTIVE");
                intent.putExtra("active", this.value);
                try {
                    activity.startService(intent);
                } catch (Throwable ignored) {
                }
                break;
            case 1:
                activity.videoFullscreen = this.value;
                activity.applySystemBars();
                break;
            case 2:
                activity.autoOffBluetooth = this.value;
                activity.getSharedPreferences("melsadex_car_prefs", 0).edit().putBoolean("auto_off_bt", this.value).apply();
                break;
            case 3:
                activity.clipMode = this.value;
                activity.applySystemBars();
                break;
            default:
                activity.carMode = this.value;
                activity.applySystemBars();
        }
        return Done.INSTANCE;
    }
}
