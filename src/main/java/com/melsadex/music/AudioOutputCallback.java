/*
 * Reacts to audio output devices being removed by running ActivityTask variant 0 on the UI thread.
 * MainActivity.onCreate registers it on the main handler and onDestroy unregisters it.
 */
package com.melsadex.music;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import unnamed.ActivityTask;

public final class AudioOutputCallback extends AudioDeviceCallback {
    public final MainActivity activity;
    public final AudioManager audioManager;

    public AudioOutputCallback(MainActivity activity, AudioManager manager) {
        super();
        this.activity = activity;
        this.audioManager = manager;
    }

    /**
     * Only sink devices count. A2DP or a BLE type triggers the task at once. SCO triggers it
     * only when hasBluetoothOutput finds no matching output left. A null array or other types do
     * nothing, and each callback posts at most one task.
     */
    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
        if (devices != null) {
            boolean hasBluetooth = false;
            boolean hasBluetoothSco = false;

            for (AudioDeviceInfo device : devices) {
                if (device.isSink()) {
                    int type = device.getType();
                    if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        hasBluetoothSco = true;
                    } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                            || type == AudioDeviceInfo.TYPE_BLE_SPEAKER || type == AudioDeviceInfo.TYPE_BLE_BROADCAST) {
                        hasBluetooth = true;
                    }
                }
            }

            if (hasBluetooth) {
                this.activity.runOnUiThread(new ActivityTask(this.activity, 0));
            } else if (hasBluetoothSco && !MainActivity.hasBluetoothOutput(this.audioManager)) {
                this.activity.runOnUiThread(new ActivityTask(this.activity, 0));
            }
        }
    }
}
