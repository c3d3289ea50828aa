/*
 * Receives update broadcasts and hands their handling to the update controller's executor.
 */
package com.melsadex.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ArtworkSetter;
import unnamed.ReceiverCallback;

public final class AndroidUpdateReceiver extends BroadcastReceiver {
    public static final int resultCode = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        // goAsync keeps the broadcast pending after onReceive returns. Its PendingResult is
        // wrapped in the callback given to the background task, since Android expects finish() to
        // be called on it.
        BroadcastReceiver.PendingResult goAsync = goAsync();
        AndroidUpdateController controller = AndroidUpdateController.Companion.getInstance(context);
        controller.executor.execute(new ArtworkSetter(intent, controller, new ReceiverCallback(0, goAsync), 0));
    }
}
