/*
 * Hands data to the app page on the main thread, when the page is active. Built with a JSON
 * string, it passes the update state to the page hook __MELSADEX_UPDATE_STATE__. Built with the
 * activity and an authuser, it passes the music site's current cookies and that authuser to the
 * sign-in hook, as ScriptRunnable does.
 */
package unnamed;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.melsadex.music.MainActivity;

import org.json.JSONObject;

public final class JsonBroadcast implements Runnable {
    public final String json;
    public final MainActivity activity;
    public final String authuser;

    public JsonBroadcast(String json) {
        this.json = json;
        this.activity = null;
        this.authuser = null;
    }

    public JsonBroadcast(MainActivity activity, String authuser) {
        this.json = null;
        this.activity = activity;
        this.authuser = authuser;
    }

    @Override
    public final void run() {
        WebView webView = MainActivity.Companion.getActiveWebView();
        if (webView == null) {
            return;
        }
        if (this.activity == null) {
            webView.evaluateJavascript("window.__MELSADEX_UPDATE_STATE__ && window.__MELSADEX_UPDATE_STATE__(" + this.json + ");", null);
            return;
        }
        String cookies = CookieManager.getInstance().getCookie("https://music.youtube.com/");
        webView.evaluateJavascript(ScriptRunnable.hookScript(JSONObject.quote(cookies != null ? cookies : ""),
                JSONObject.quote(this.authuser), JSONObject.quote("")), null);
    }
}
