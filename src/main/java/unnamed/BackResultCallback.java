/*
 * Receives the page's answer to the back button, as the JSON text of the script's result:
 * "minimize" moves the task to the back, any other answer leaves the app as it is.
 */
package unnamed;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.melsadex.music.MainActivity;

public final class BackResultCallback implements ValueCallback<String> {
    public final WebView webView;
    public final MainActivity activity;

    public BackResultCallback(WebView webView, MainActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String value) {
        if (ObjectUtil.areEqual(value, "\"minimize\"")) {
            this.activity.moveTaskToBack(true);
        }
    }
}
