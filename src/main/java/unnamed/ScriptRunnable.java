/*
 * Ends a sign-in: hands the quoted cookies, account index and page id to the app page's hook
 * __MELSADEX_AUTH_COOKIES__, then closes the sign-in dialog.
 */
package unnamed;

import android.app.Dialog;
import android.webkit.WebView;

import com.melsadex.music.MainActivity;

public final class ScriptRunnable implements Runnable {
    public final String cookies;
    public final String id;
    public final String pid;
    public final WebView webView;
    public final Dialog dialog;

    public ScriptRunnable(String cookies, String id, String pid, WebView webView, Dialog dialog) {
        this.cookies = cookies;
        this.id = id;
        this.pid = pid;
        this.webView = webView;
        this.dialog = dialog;
    }

    // The arguments are already quoted JavaScript string literals.
    public static String hookScript(String cookies, String id, String pid) {
        return "window.__MELSADEX_AUTH_COOKIES__ && window.__MELSADEX_AUTH_COOKIES__(" + cookies + ", " + id + ", " + pid + ");";
    }

    @Override
    public final void run() {
        WebView appView = MainActivity.Companion.getActiveWebView();
        if (appView != null) {
            appView.evaluateJavascript(hookScript(this.cookies, this.id, this.pid), null);
        }
        MainActivity.closeSignInDialog(this.webView, this.dialog);
    }
}
