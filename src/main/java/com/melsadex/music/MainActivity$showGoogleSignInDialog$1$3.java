/*
 * Sets the sign-in dialog's progress bar to InsetsController.coerceIn(progress, 5, 100), and switches
 * it to visibility 4 once the raw progress reaches 100 (visibility 0 below that).
 */
package com.melsadex.music;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import unnamed.InsetsController;

public final class MainActivity$showGoogleSignInDialog$1$3 extends WebChromeClient {
    public final ProgressBar progressBar;

    public MainActivity$showGoogleSignInDialog$1$3(ProgressBar progressBar) {
        super();
        this.progressBar = progressBar;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        int clamped = InsetsController.coerceIn(newProgress, 5, 100);
        this.progressBar.setProgress(clamped);
        this.progressBar.setVisibility(newProgress >= 100 ? 4 : 0);
    }
}
