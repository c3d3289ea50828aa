/*
 * Runs checkSignInState every 450 ms while the dialog is showing and doneFlag is unset. It stops
 * rescheduling itself once either condition fails, so it needs no explicit cancellation, though
 * each started instance is its own chain. The field names do not match the parameters they fill.
 * signInFlag goes in checkSignInState's pageLoading slot, redirectFlag in dismissFlag, shownFlag
 * in signInFlowActive, dismissFlag in cookieReady, cookieFlag in spinnerShown, and emitter in
 * timeoutRunnable. The constructor stores signInDetected as retryCount, redirectAttempts as
 * retryCountAlt, authResult as authUser and redirectHandled as pageId.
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

public final class MainActivity$showGoogleSignInDialog$1$pollRunnable$1 implements Runnable {
    public final BoolHolder doneFlag;
    public final Dialog dialog;
    public final BoolHolder signInFlag;
    public final WebView webView;
    public final Handler handler;
    public final BoolHolder redirectFlag;
    public final BoolHolder shownFlag;
    public final BoolHolder dismissFlag;
    public final BoolHolder cookieFlag;
    public final FlagHolder retryCount;
    public final FlagHolder retryCountAlt;
    public final Holder authUser;
    public final Holder pageId;
    public final TextView statusText;
    public final CookieManager cookieManager;
    public final LinearLayout spinnerLayout;
    public final DispatchTask emitter;
    public final MainActivity activity;
    public final boolean accountChooser;

    public MainActivity$showGoogleSignInDialog$1$pollRunnable$1(DispatchTask emitter, Holder authResult, Holder redirectHandled, BoolHolder doneFlag, BoolHolder signInFlag, BoolHolder redirectFlag, BoolHolder shownFlag, BoolHolder dismissFlag, BoolHolder cookieFlag, FlagHolder signInDetected, FlagHolder redirectAttempts, Dialog dialog, Handler handler, CookieManager cookieManager, WebView webView, LinearLayout spinnerLayout, TextView statusText, MainActivity activity, boolean accountChooser) {
        this.doneFlag = doneFlag;
        this.dialog = dialog;
        this.signInFlag = signInFlag;
        this.webView = webView;
        this.handler = handler;
        this.redirectFlag = redirectFlag;
        this.shownFlag = shownFlag;
        this.accountChooser = accountChooser;
        this.dismissFlag = dismissFlag;
        this.activity = activity;
        this.cookieManager = cookieManager;
        this.retryCount = signInDetected;
        this.retryCountAlt = redirectAttempts;
        this.authUser = authResult;
        this.pageId = redirectHandled;
        this.statusText = statusText;
        this.cookieFlag = cookieFlag;
        this.spinnerLayout = spinnerLayout;
        this.emitter = emitter;
    }

    @Override
    public final void run() {
        if (!this.doneFlag.value && this.dialog.isShowing()) {
            // The check is skipped while signInFlag, the page-loading slot, is set. Rescheduling
            // still happens, so polling resumes once the page finishes.
            if (!this.signInFlag.value) {
                MainActivity.checkSignInState(this.emitter, this.authUser, this.pageId, this.doneFlag,
                        this.signInFlag, this.redirectFlag, this.shownFlag, this.dismissFlag, this.cookieFlag,
                        this.retryCount, this.retryCountAlt, this.dialog, this.handler, this.cookieManager,
                        this.webView, this.spinnerLayout, this.statusText, this.activity, this.webView.getUrl(),
                        this.accountChooser);
            }

            // The conditions are tested again after the check so that a tick which finished
            // sign-in or closed the dialog does not schedule another run.
            if (!this.doneFlag.value && this.dialog.isShowing()) {
                this.handler.postDelayed(this, 450L);
            }
        }

    }
}
