/*
 * Runs checkSignInState every 450 ms while the dialog is showing and finishedFlag is unset. It
 * stops rescheduling itself once either condition fails, so it needs no explicit cancellation,
 * though each started instance is its own chain.
 */
package com.melsadex.music;

import android.app.Dialog;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.BoolHolder;
import unnamed.DispatchTask;
import unnamed.FlagHolder;
import unnamed.Holder;

public final class SignInPollRunnable implements Runnable {
    public final BoolHolder finishedFlag;
    public final Dialog dialog;
    public final BoolHolder pageLoading;
    public final WebView webView;
    public final Handler handler;
    public final BoolHolder dismissFlag;
    public final BoolHolder signInFlowActive;
    public final BoolHolder cookieReady;
    public final BoolHolder spinnerShown;
    public final FlagHolder retryCount;
    public final FlagHolder retryCountAlt;
    public final Holder authUser;
    public final Holder pageId;
    public final TextView continueButton;
    public final CookieManager cookieManager;
    public final LinearLayout spinnerLayout;
    public final DispatchTask timeoutRunnable;
    public final MainActivity activity;
    public final boolean accountChooser;

    public SignInPollRunnable(DispatchTask timeoutRunnable, Holder authUser, Holder pageId, BoolHolder finishedFlag, BoolHolder pageLoading, BoolHolder dismissFlag, BoolHolder signInFlowActive, BoolHolder cookieReady, BoolHolder spinnerShown, FlagHolder retryCount, FlagHolder retryCountAlt, Dialog dialog, Handler handler, CookieManager cookieManager, WebView webView, LinearLayout spinnerLayout, TextView continueButton, MainActivity activity, boolean accountChooser) {
        this.finishedFlag = finishedFlag;
        this.dialog = dialog;
        this.pageLoading = pageLoading;
        this.webView = webView;
        this.handler = handler;
        this.dismissFlag = dismissFlag;
        this.signInFlowActive = signInFlowActive;
        this.accountChooser = accountChooser;
        this.cookieReady = cookieReady;
        this.activity = activity;
        this.cookieManager = cookieManager;
        this.retryCount = retryCount;
        this.retryCountAlt = retryCountAlt;
        this.authUser = authUser;
        this.pageId = pageId;
        this.continueButton = continueButton;
        this.spinnerShown = spinnerShown;
        this.spinnerLayout = spinnerLayout;
        this.timeoutRunnable = timeoutRunnable;
    }

    @Override
    public final void run() {
        if (!this.finishedFlag.value && this.dialog.isShowing()) {
            // The check is skipped while pageLoading is set. Rescheduling
            // still happens, so polling resumes once the page finishes.
            if (!this.pageLoading.value) {
                MainActivity.checkSignInState(this.timeoutRunnable, this.authUser, this.pageId, this.finishedFlag,
                        this.pageLoading, this.dismissFlag, this.signInFlowActive, this.cookieReady, this.spinnerShown,
                        this.retryCount, this.retryCountAlt, this.dialog, this.handler, this.cookieManager,
                        this.webView, this.spinnerLayout, this.continueButton, this.activity, this.webView.getUrl(),
                        this.accountChooser);
            }

            // The conditions are tested again after the check so that a tick which finished
            // sign-in or closed the dialog does not schedule another run.
            if (!this.finishedFlag.value && this.dialog.isShowing()) {
                this.handler.postDelayed(this, 450L);
            }
        }

    }
}
