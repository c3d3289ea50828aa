/*
 * The sign-in dialog's continue button: finishes the sign-in with the dialog's shared state, the
 * same state a SignInFinishTask carries.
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
    /**
     * Holds all twelve constructor values, so the listener keeps no fields of its own.
     */
    public final SignInFinishTask state;

    public ContinueClickListener(DispatchTask timeoutRunnable, Holder authUser, Holder pageId, BoolHolder finishedFlag,
            BoolHolder dismissFlag, BoolHolder spinnerShown, Dialog dialog, Handler handler, CookieManager cookieManager,
            WebView webView, LinearLayout spinnerLayout, MainActivity activity) {
        this.state = new SignInFinishTask(timeoutRunnable, authUser, pageId, finishedFlag, dismissFlag, spinnerShown, dialog,
                handler, cookieManager, webView, spinnerLayout, activity);
    }

    @Override
    public final void onClick(View view) {
        SignInFinishTask s = this.state;
        // Each click passes the stored values back to MainActivity.finishSignIn in constructor
        // order; a later click sends the same values again.
        MainActivity.finishSignIn(s.timeoutRunnable, s.authUser, s.pageId, s.finishedFlag, s.dismissFlag, s.spinnerShown,
                s.dialog, s.handler, s.cookieManager, s.webView, s.spinnerLayout, s.activity);
    }
}
