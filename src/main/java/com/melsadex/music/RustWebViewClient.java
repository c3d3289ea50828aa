/*
 * Keeps the URL of the page that last started, which Ipc hands to the runtime with each message.
 */
package com.melsadex.music;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class RustWebViewClient extends WebViewClient {
    public volatile String currentUrl;

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.currentUrl = url;
    }
}
