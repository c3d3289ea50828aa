/*
 * The sign-in dialog's continue button: finishes the sign-in with the dialog's shared state.
 */
package unnamed;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.melsadex.music.MainActivity;

public final class ContinueClickListener implements View.OnClickListener {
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

    public ContinueClickListener(DispatchTask timeoutRunnable, Holder authUser, Holder pageId, BoolHolder finishedFlag,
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
    public final void onClick(View view) {
        MainActivity.finishSignIn(this.timeoutRunnable, this.authUser, this.pageId, this.finishedFlag, this.dismissFlag,
                this.spinnerShown, this.dialog, this.handler, this.cookieManager, this.webView, this.spinnerLayout, this.activity);
    }
}
