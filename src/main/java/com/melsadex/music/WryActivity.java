/*
 * Hosts the app page. onCreate registers the runtime's once-per-process hook on the process
 * lifecycle registry, builds the RustWebView with its clients, installs Ipc as the page's "ipc"
 * interface, shows the view, lets the subclass add its own bridge in onWebViewCreate and then loads
 * https://tauri.localhost/ on the main thread. Permission results go to the chrome client, which
 * asked for them.
 */
package com.melsadex.music;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import unnamed.Dispatcher;
import unnamed.DispatchTask;
import unnamed.LifecycleOwnerImpl;

public abstract class WryActivity extends Dispatcher {
    public RustWebView webView;
    public RustWebChromeClient chromeClient;

    public abstract boolean isFeatureEnabled();

    public abstract void onWebViewCreate(RustWebView webView);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LifecycleRegistry registry = LifecycleOwnerImpl.instance.getLifecycle();
        // The process is created with its first activity; the observer is added once, so the
        // runtime's first-activity hooks run once per process.
        if (registry.getCurrentState() == Lifecycle.State.INITIALIZED) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        }
        registry.addObserver(WryLifecycleObserver.INSTANCE);
        RustWebView view = new RustWebView(this, "main");
        RustWebViewClient client = new RustWebViewClient();
        this.chromeClient = new RustWebChromeClient(this);
        view.setWebViewClient(client);
        view.setWebChromeClient(this.chromeClient);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.addJavascriptInterface(new Ipc(view, client), "ipc");
        this.webView = view;
        setContentView(view);
        onWebViewCreate(view);
        runOnUiThread(new DispatchTask(7, view, "https://tauri.localhost/"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.chromeClient.onPermissionResult(requestCode, grantResults);
    }
}
