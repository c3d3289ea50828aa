/*
 * Test helpers: starts MainActivity as the launcher does, from a fresh process state, and reads
 * what the app sent to the page.
 */
package com.melsadex.music;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;

public final class TestApp {
    public static MainActivity start() {
        AndroidUpdateController.instance = null;
        MainActivity.webViewRef = null;
        MainActivity.activityRef = null;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static MainActivity.MelsadexAndroidBridge bridge(MainActivity activity) {
        return (MainActivity.MelsadexAndroidBridge) shadowOf(activity.webView).getJavascriptInterface("__MELSADEX_ANDROID__");
    }

    // The last script the app ran in its page.
    public static String pageScript(MainActivity activity) {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
