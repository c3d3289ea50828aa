/*
 * Handles the string result of a WebView script that reports the signed-in account, then decides
 * from the music site's cookies whether login has finished. The result is unwrapped from a JSON
 * string literal if needed, and its "idx" and "pid" fields go into the shared holders. Without an
 * auth cookie it stops the retry loop and hides the finishing spinner. With one, it marks the session
 * logged in once, persists cookies and posts a ScriptRunnable carrying the quoted cookies, id and
 * pid.
 */
package unnamed;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.melsadex.music.MainActivity;

import org.json.JSONObject;

public final class CookieLoginCallback implements ValueCallback {
    public final BoolHolder loggedIn;
    public final CookieManager manager;
    public final BoolHolder checkRetry;
    public final Holder idHolder;
    public final Holder pidHolder;
    public final Handler handler;
    public final WebView webView;
    public final Dialog dialog;
    public final DispatchTask retryRunnable;
    public final BoolHolder spinnerShown;
    public final LinearLayout spinnerLayout;

    public CookieLoginCallback(DispatchTask retryRunnable, Holder idHolder, Holder pidHolder, BoolHolder loggedIn, BoolHolder checkRetry, BoolHolder spinnerShown, Dialog dialog, Handler handler, CookieManager manager, WebView webView, LinearLayout spinnerLayout, MainActivity mainActivity) {
        this.loggedIn = loggedIn;
        this.manager = manager;
        this.checkRetry = checkRetry;
        this.idHolder = idHolder;
        this.pidHolder = pidHolder;
        this.handler = handler;
        this.webView = webView;
        this.dialog = dialog;
        this.retryRunnable = retryRunnable;
        this.spinnerShown = spinnerShown;
        this.spinnerLayout = spinnerLayout;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String js = (String) value;
        // Once loggedIn is set, every later callback does nothing.
        if (!this.loggedIn.value) {
            int i = 0;
            try {
                String html = js;
                // A quoted result such as "{\"idx\":\"7\"}" is wrapped as the value of key "v" so
                // JSONObject unescapes it to {"idx":"7"}. A null result becomes an empty object.
                if (html == null || !html.startsWith("\"") || !StringMatcher.endsWith(html, "\"", false)) {
                    if (html == null) {
                        html = "{}";
                    }
                } else {
                    html = new JSONObject("{\"v\":" + html + "}").optString("v", "{}");
                }
                JSONObject jo = new JSONObject(html);
                String idx = jo.optString("idx", "");
                String norm = StringMatcher.normalize(idx).toString();
                if (norm.length() > 0) {
                    // the id is only taken when it consists of digits alone
                    while (true) {
                        if (i < norm.length()) {
                            if (!Character.isDigit(norm.charAt(i))) {
                                break;
                            } else {
                                i++;
                            }
                        } else {
                            this.idHolder.value = norm;
                            break;
                        }
                    }
                }
                String pid = jo.optString("pid", "");
                String normPid = StringMatcher.normalize(pid).toString();
                if (normPid.length() > 0) {
                    this.pidHolder.value = normPid;
                }
            } catch (Throwable th) {
            }
            String cookies = this.manager.getCookie("https://music.youtube.com/");
            if (cookies == null) {
                cookies = "";
            }
            // Without an auth cookie the retry check is turned off and its pending runnable
            // removed. The spinner overlay is hidden only if it was shown.
            if (!MainActivity.hasAuthCookie(cookies)) {
                this.checkRetry.value = false;
                this.handler.removeCallbacks(this.retryRunnable);
                if (this.spinnerShown.value) {
                    this.spinnerShown.value = false;
                    this.spinnerLayout.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (!this.loggedIn.value) {
                this.loggedIn.value = true;
                // Passing null drops every pending task on this handler, not just the retry
                // runnable. The flush writes cookies to storage before the posted script runs.
                this.handler.removeCallbacksAndMessages(null);
                this.manager.flush();
                // Each value becomes a quoted JavaScript-safe literal; a missing id falls back to
                // "0" and a missing pid to an empty string.
                String idLit = JSONObject.quote((String) this.idHolder.value != null ? (String) this.idHolder.value : "0");
                String pidLit = JSONObject.quote((String) this.pidHolder.value != null ? (String) this.pidHolder.value : "");
                String cookieLit = JSONObject.quote(cookies);
                this.handler.post(new ScriptRunnable(cookieLit, idLit, pidLit, this.webView, this.dialog));
            }
        }
    }
}
