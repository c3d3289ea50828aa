/*
 * Back in the sign-in dialog goes back in its page. While the finishing overlay shows or a finish
 * is pending, back is ignored; with no page to go back to, the dialog is cancelled as usual.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final WebView webView;
    public final BoolHolder spinnerShown;
    public final BoolHolder finishing;

    public BackKeyListener(WebView webView, BoolHolder spinnerShown, BoolHolder finishing) {
        this.webView = webView;
        this.spinnerShown = spinnerShown;
        this.finishing = finishing;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (this.spinnerShown.value || this.finishing.value) {
            return true;
        }
        if (!this.webView.canGoBack()) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            this.webView.goBack();
        }
        return true;
    }
}
