/*
 * Controls navigation in the Google sign-in WebView and feeds the sign-in state machine. All
 * mutable state lives in holder objects shared with the polling runnable and checkSignInState, so
 * changes made here are seen there. shouldOverrideUrlLoading filters frames by URL. onPageStarted
 * sets pageLoading, records URL hints and shows or hides the spinner. onPageFinished clears
 * pageLoading, flushes cookies and schedules SignInCheckTask 350 ms later, so each finished page
 * gets one delayed sign-in check.
 */
package com.melsadex.music;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import unnamed.BoolHolder;
import unnamed.DispatchTask;
import unnamed.FlagHolder;
import unnamed.Holder;
import unnamed.InsetsController;
import unnamed.SignInCheckTask;

public final class SignInWebViewClient extends WebViewClient {
    /**
     * True from a trusted onPageStarted until onPageFinished; checkSignInState returns early while
     * it is set.
     */
    public final BoolHolder pageLoading;
    public final BoolHolder signInFlowActive;
    public final boolean accountChooser;
    public final BoolHolder cookieReady;
    public final MainActivity activity;
    public final CookieManager cookieManager;
    public final Holder authUser;
    public final Holder pageId;
    public final BoolHolder finishedFlag;
    public final BoolHolder spinnerShown;
    public final LinearLayout spinnerLayout;
    public final Handler handler;
    public final DispatchTask timeoutRunnable;
    public final WebView webView;
    public final BoolHolder dismissFlag;
    /**
     * Reload counters shared with checkSignInState, each capped at two reloads.
     */
    public final FlagHolder retryCount;
    public final FlagHolder retryCountAlt;
    public final TextView continueButton;
    public final Dialog dialog;

    public SignInWebViewClient(DispatchTask timeoutRunnable,
                                            Holder authUser, Holder pageId,
                                            BoolHolder pageLoading, BoolHolder signInFlowActive, BoolHolder cookieReady,
                                            BoolHolder finishedFlag, BoolHolder spinnerShown, BoolHolder dismissFlag,
                                            FlagHolder retryCount, FlagHolder retryCountAlt, Dialog dialog,
                                            Handler handler, CookieManager cookieManager,
                                            WebView webView, LinearLayout spinnerLayout,
                                            TextView continueButton, MainActivity activity, boolean accountChooser) {
        super();
        this.pageLoading = pageLoading;
        this.signInFlowActive = signInFlowActive;
        this.accountChooser = accountChooser;
        this.cookieReady = cookieReady;
        this.activity = activity;
        this.cookieManager = cookieManager;
        this.authUser = authUser;
        this.pageId = pageId;
        this.finishedFlag = finishedFlag;
        this.spinnerShown = spinnerShown;
        this.spinnerLayout = spinnerLayout;
        this.handler = handler;
        this.timeoutRunnable = timeoutRunnable;
        this.webView = webView;
        this.dismissFlag = dismissFlag;
        this.retryCount = retryCount;
        this.retryCountAlt = retryCountAlt;
        this.continueButton = continueButton;
        this.dialog = dialog;
    }

    /**
     * A null request or URL falls through and is blocked.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request != null) {
            Uri requestUri = request.getUrl();
            if (requestUri != null) {
                String rawScheme = requestUri.getScheme();
                String scheme = (rawScheme == null ? "" : rawScheme).toLowerCase(Locale.ROOT);
                String url = requestUri.toString();
                // Subframes may load only https, about, data and blob URLs, compared after
                // lowercasing, so HTTPS passes too. For example, an http iframe is blocked, while
                // a blob iframe loads without any sign-in tracking.
                if (!request.isForMainFrame()) {
                    return !InsetsController.setOf(new String[]{"https", "about", "data", "blob"}).contains(scheme);
                }
                if (AndroidSecurityPolicy.isTrustedGoogleServiceUrl(url)) {
                    // Tracking happens before the page starts, so the flags may already be set
                    // when onPageStarted tracks the same URL again. Repeating it is harmless
                    // because the flags are only set to true.
                    MainActivity.trackSignInUrl(this.accountChooser, this.signInFlowActive, this.cookieReady, this.authUser, this.pageId, url);
                    return false;
                }
            }
        }

        // Ana cercevede yalnizca guvenilir Google/YouTube adresleri WebView icinde acilir; digerleri engellenir.
        return true;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        String pageUrl = url == null ? "" : url;
        // An untrusted page is stopped and no flag changes, so pageLoading keeps its previous
        // value.
        if (!AndroidSecurityPolicy.isTrustedGoogleServiceUrl(pageUrl)) {
            if (view != null) {
                view.stopLoading();
            }
            return;
        }

        this.pageLoading.value = true;
        MainActivity.trackSignInUrl(this.accountChooser, this.signInFlowActive, this.cookieReady, this.authUser, this.pageId, pageUrl);

        String host;
        try {
            String rawHost = Uri.parse(pageUrl).getHost();
            host = rawHost != null ? rawHost.toLowerCase(Locale.ROOT) : "";
        } catch (Throwable e) {
            host = "";
        }

        String path;
        try {
            path = Uri.parse(pageUrl).getPath();
            if (path == null) {
                path = "";
            }
        } catch (Throwable e) {
            path = "";
        }

        if (this.signInFlowActive.value && (!this.accountChooser || this.cookieReady.value)
                && (host.equals("accounts.youtube.com")
                        || host.equals("www.youtube.com") && path.startsWith("/signin")
                        || host.equals("music.youtube.com"))) {
            if (MainActivity.hasGoogleAuthCookie(this.cookieManager, pageUrl)) {
                MainActivity.showSpinner(this.finishedFlag, this.spinnerShown, this.spinnerLayout, this.handler, this.timeoutRunnable);
                return;
            }
            String cookie = this.cookieManager.getCookie("https://music.youtube.com/");
            if (MainActivity.hasAuthCookie(cookie != null ? cookie : "")) {
                MainActivity.showSpinner(this.finishedFlag, this.spinnerShown, this.spinnerLayout, this.handler, this.timeoutRunnable);
                return;
            }
        }

        // Going back to an accounts.google.* page always cancels the pending timeout. If the
        // spinner was shown, it is hidden (visibility 8) and spinnerShown is reset, so a later
        // showSpinner can start it again.
        if (host.startsWith("accounts.google.")) {
            this.handler.removeCallbacks(this.timeoutRunnable);
            if (this.spinnerShown.value) {
                this.spinnerShown.value = false;
                this.spinnerLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Cleared for every finished page, so checks blocked by pageLoading can run again.
        this.pageLoading.value = false;
        this.cookieManager.flush();
        String pageUrl = url == null ? "" : url;
        // The arguments follow checkSignInState's parameter order, with this page's URL as
        // pageUrl.
        this.handler.postDelayed(new SignInCheckTask(this.timeoutRunnable,
                this.authUser,
                this.pageId,
                this.finishedFlag,
                this.pageLoading,
                this.dismissFlag,
                this.signInFlowActive,
                this.cookieReady,
                this.spinnerShown,
                this.retryCount,
                this.retryCountAlt,
                this.dialog,
                this.handler,
                this.cookieManager,
                this.webView,
                this.spinnerLayout,
                this.continueButton,
                this.activity,
                pageUrl, this.accountChooser), 350L);
    }
}
