/*
 * One delayed sign-in check after a page finished: runs MainActivity.checkSignInState with the
 * arguments it was built with, in the same order.
 */
package unnamed;

import android.app.Dialog;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsadex.music.MainActivity;

/**
 * Carries the state of one sign-in dialog into a later run of MainActivity.checkSignInState, so
 * the check can be posted as a Runnable. The constructor keeps each of the twenty values as given,
 * and run hands them back unchanged. The holder fields are references to the same objects the
 * dialog's other callbacks use, not copies of their values. So the check reads whatever those
 * callbacks have set on them by the time it runs, and any change made through them is seen by the
 * callbacks too.
 */
public final class SignInCheckTask implements Runnable {
    public final DispatchTask timeoutRunnable;
    public final Holder authUser;
    public final Holder pageId;
    public final BoolHolder finishedFlag;
    public final BoolHolder pageLoading;
    public final BoolHolder dismissFlag;
    public final BoolHolder signInFlowActive;
    public final BoolHolder cookieReady;
    public final BoolHolder spinnerShown;
    public final FlagHolder retryCount;
    public final FlagHolder retryCountAlt;
    public final Dialog dialog;
    public final Handler handler;
    public final CookieManager cookieManager;
    public final WebView webView;
    public final LinearLayout spinnerLayout;
    public final TextView continueButton;
    public final MainActivity activity;
    /**
     * Fixed when the task is built, so later navigation in the WebView does not change the URL
     * this check runs with.
     */
    public final String pageUrl;
    /**
     * A plain boolean, fixed at construction like pageUrl, while the flags that change during the
     * flow are read through their holders when the check runs.
     */
    public final boolean accountChooser;

    public SignInCheckTask(DispatchTask timeoutRunnable, Holder authUser, Holder pageId, BoolHolder finishedFlag,
            BoolHolder pageLoading, BoolHolder dismissFlag, BoolHolder signInFlowActive, BoolHolder cookieReady,
            BoolHolder spinnerShown, FlagHolder retryCount, FlagHolder retryCountAlt, Dialog dialog, Handler handler,
            CookieManager cookieManager, WebView webView, LinearLayout spinnerLayout, TextView continueButton,
            MainActivity activity, String pageUrl, boolean accountChooser) {
        this.timeoutRunnable = timeoutRunnable;
        this.authUser = authUser;
        this.pageId = pageId;
        this.finishedFlag = finishedFlag;
        this.pageLoading = pageLoading;
        this.dismissFlag = dismissFlag;
        this.signInFlowActive = signInFlowActive;
        this.cookieReady = cookieReady;
        this.spinnerShown = spinnerShown;
        this.retryCount = retryCount;
        this.retryCountAlt = retryCountAlt;
        this.dialog = dialog;
        this.handler = handler;
        this.cookieManager = cookieManager;
        this.webView = webView;
        this.spinnerLayout = spinnerLayout;
        this.continueButton = continueButton;
        this.activity = activity;
        this.pageUrl = pageUrl;
        this.accountChooser = accountChooser;
    }

    @Override
    public final void run() {
        // The arguments must match checkSignInState's parameters position by position. Six
        // BoolHolders, two Holders and two FlagHolders sit side by side, so swapping two of them
        // would still compile but would pass the wrong state.
        MainActivity.checkSignInState(this.timeoutRunnable, this.authUser, this.pageId, this.finishedFlag, this.pageLoading,
                this.dismissFlag, this.signInFlowActive, this.cookieReady, this.spinnerShown, this.retryCount,
                this.retryCountAlt, this.dialog, this.handler, this.cookieManager, this.webView, this.spinnerLayout,
                this.continueButton, this.activity, this.pageUrl, this.accountChooser);
    }
}
