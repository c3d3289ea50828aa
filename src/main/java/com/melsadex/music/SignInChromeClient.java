/*
 * Sets the sign-in dialog's progress bar to InsetsController.coerceIn(progress, 5, 100), and switches
 * it to INVISIBLE once the raw progress reaches 100 (VISIBLE below that).
 */
package com.melsadex.music;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import unnamed.InsetsController;

public final class SignInChromeClient extends WebChromeClient {
    public final ProgressBar progressBar;

    public SignInChromeClient(ProgressBar progressBar) {
        super();
        this.progressBar = progressBar;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        int clamped = InsetsController.coerceIn(newProgress, 5, 100);
        this.progressBar.setProgress(clamped);
        this.progressBar.setVisibility(newProgress >= 100 ? View.INVISIBLE : View.VISIBLE);
    }
}
