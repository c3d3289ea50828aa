/*
 * Starts MainActivity as the launcher does and checks what the page side sees: the app page, the
 * bridge, the ipc path and the runtime's once-per-process hook. It also prints that view, which
 * makes it the README's start command.
 */
package com.melsadex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import androidx.lifecycle.Lifecycle;

import app.tauri.plugin.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import unnamed.LifecycleOwnerImpl;

/**
 * Starts MainActivity under Robolectric as the launcher would and checks one start from end to
 * end: the loaded page URL, the bridge object, message delivery through ipc, and the process-wide
 * first-activity hook. Static state from earlier starts in the same process is cleared first. The
 * hook counters are compared against their values before the start, so the test holds whatever ran
 * before it. The printed lines show the page side of the start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsPageBridgeIpcAndRunsHookOnce() {
        // Clears the update controller singleton, the process lifecycle observer and the lifecycle
        // state, so this start does not find what an earlier start in the same process left
        // behind.
        AndroidUpdateController.instance = null;
        LifecycleOwnerImpl.instance.registry.removeObserver(WryLifecycleObserver.INSTANCE);
        LifecycleOwnerImpl.instance.registry.setCurrentState(Lifecycle.State.INITIALIZED);
        // The counter is static and lives for the whole process, so the expected values are taken
        // relative to this snapshot, not to zero.
        int hooks = Rust.firstActivityCreates;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = shadowOf(activity.webView);
        MainActivity.MelsadexAndroidBridge bridge = (MainActivity.MelsadexAndroidBridge) page.getJavascriptInterface("__MELSADEX_ANDROID__");
        System.out.println("page: " + page.getLastLoadedUrl());
        System.out.println("bridge __MELSADEX_ANDROID__: " + bridge);
        System.out.println("build info: " + bridge.getAppBuildInfo());
        assertEquals("https://tauri.localhost/", page.getLastLoadedUrl());
        assertNotNull(bridge);

        // The ipc interface is looked up only after onPageStarted, which is called by hand because
        // the shadow WebView loads no page.
        page.getWebViewClient().onPageStarted(activity.webView, "https://tauri.localhost/", null);
        Ipc ipc = (Ipc) page.getJavascriptInterface("ipc");
        int sent = Rust.messages.size();
        ipc.postMessage("{\"cmd\":\"ping\"}");
        // A null message adds nothing, so of the two posts only the JSON one reaches Rust.messages
        // and the size grows by exactly one.
        ipc.postMessage(null);
        assertEquals(sent + 1, Rust.messages.size());
        String[] message = Rust.messages.get(sent);
        // A message holds the label main, the page URL and the body, in that order.
        assertEquals("main|https://tauri.localhost/|{\"cmd\":\"ping\"}", String.join("|", message));

        assertEquals(hooks + 1, Rust.firstActivityCreates);
        assertEquals(hooks + 1, Rust.firstActivityCreatesWry);
        // A second activity in the same process leaves the hook count unchanged, and it is the
        // object PluginManager.c now holds.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(hooks + 1, Rust.firstActivityCreates);
        assertSame(second, PluginManager.c);
    }
}
