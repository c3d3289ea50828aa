/*
 * The WebView that shows the app page, known to the runtime by its id.
 */
package com.melsadex.music;

import android.content.Context;
import android.webkit.WebView;

public final class RustWebView extends WebView {
    public final String id;

    public RustWebView(Context context, String id) {
        super(context);
        this.id = id;
    }

    public final String getWebViewId() {
        return this.id;
    }
}
