/*
 * Closes the sign-in dialog from its close button or when it is cancelled: marks the flow
 * finished, drops every pending check and timeout, and tears the dialog down.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.melsadex.music.MainActivity;

public final class CloseClickListener implements View.OnClickListener, DialogInterface.OnCancelListener {
    public final BoolHolder finished;
    public final Handler handler;
    public final WebView webView;
    public final Dialog dialog;

    public CloseClickListener(BoolHolder finished, Handler handler, WebView webView, Dialog dialog) {
        this.finished = finished;
        this.handler = handler;
        this.webView = webView;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        close();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        close();
    }

    public final void close() {
        this.finished.value = true;
        this.handler.removeCallbacksAndMessages(null);
        MainActivity.closeSignInDialog(this.webView, this.dialog);
    }
}
