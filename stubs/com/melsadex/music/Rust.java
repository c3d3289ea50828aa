/*
 * Stand-in for the app's native runtime, which is built from Rust and cannot be built on these
 * machines. It keeps what the Java side hands it, so the app can run and be observed without it.
 */
package com.melsadex.music;

import java.util.ArrayList;
import java.util.List;

public final class Rust {
    /**
     * Each IPC message as {webViewId, url, message}, in arrival order.
     */
    public static final List<String[]> messages = new ArrayList<>();
    public static int firstActivityCreates;
    public static int firstActivityCreatesWry;

    public static synchronized void ipc(String webViewId, String url, String message) {
        messages.add(new String[]{webViewId, url, message});
    }

    public static synchronized void onFirstActivityCreate() {
        firstActivityCreates++;
    }

    public static synchronized void onFirstActivityCreateWry() {
        firstActivityCreatesWry++;
    }
}
