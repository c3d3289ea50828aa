/*
 * Finishes a sign-in, unless it already finished: asks the sign-in page which account and page id
 * are signed in ({"idx":…, "pid":…}, read from the page's configuration) and hands the answer to
 * CookieLoginCallback, which checks the cookies and passes them on.
 */
package unnamed;

import android.app.Dialog;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.melsadex.music.MainActivity;

/**
 * Runs when the sign-in looks complete. If finishedFlag is already set it does nothing; otherwise
 * it evaluates ACCOUNT_SCRIPT in the sign-in WebView and hands the answer to a CookieLoginCallback
 * built from the same holders, views and handler. The answer arrives later on that callback, so
 * run returns before anything is known about the account.
 */
public final class SignInFinishTask implements Runnable {
    /**
     * Reads two keys through ytcfg.get when the page has it, turning a null value into an empty
     * string, and returns them as one JSON string. If ytcfg or its get method is missing, both
     * values are empty, and any exception yields {}. evaluateJavascript hands the callback this
     * string JSON-encoded once more, as a quoted literal.
     */
    public static final String ACCOUNT_SCRIPT = "(function() { try { var c = window.ytcfg; var g = function(k) { var v = c && c.get ? c.get(k) : null; return v == null ? '' : String(v); }; return JSON.stringify({idx: g('SESSION_INDEX'), pid: g('DELEGATED_SESSION_ID')}); } catch (e) { return '{}'; } })()";
    public final DispatchTask timeoutRunnable;
    public final Holder authUser;
    public final Holder pageId;
    public final BoolHolder finishedFlag;
    public final BoolHolder dismissFlag;
    public final BoolHolder spinnerShown;
    public final Dialog dialog;
    public final Handler handler;
    public final CookieManager cookieManager;
    public final WebView webView;
    public final LinearLayout spinnerLayout;
    public final MainActivity activity;

    public SignInFinishTask(DispatchTask timeoutRunnable, Holder authUser, Holder pageId, BoolHolder finishedFlag,
            BoolHolder dismissFlag, BoolHolder spinnerShown, Dialog dialog, Handler handler, CookieManager cookieManager,
            WebView webView, LinearLayout spinnerLayout, MainActivity activity) {
        this.timeoutRunnable = timeoutRunnable;
        this.authUser = authUser;
        this.pageId = pageId;
        this.finishedFlag = finishedFlag;
        this.dismissFlag = dismissFlag;
        this.spinnerShown = spinnerShown;
        this.dialog = dialog;
        this.handler = handler;
        this.cookieManager = cookieManager;
        this.webView = webView;
        this.spinnerLayout = spinnerLayout;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // A set flag means the flow already finished, so a second run starts no script and no
        // callback.
        if (this.finishedFlag.value) {
            return;
        }
        // A fresh callback for each run. It holds the same holder objects, so what it sets is seen
        // by the dialog's other tasks.
        this.webView.evaluateJavascript(ACCOUNT_SCRIPT, new CookieLoginCallback(this.timeoutRunnable, this.authUser, this.pageId,
                this.finishedFlag, this.dismissFlag, this.spinnerShown, this.dialog, this.handler, this.cookieManager,
                this.webView, this.spinnerLayout, this.activity));
    }
}
