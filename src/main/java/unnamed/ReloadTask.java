/*
 * Moves the sign-in page on after a cookie was seen, unless sign-in already finished: variant 0
 * reloads, 1 and 3 (music auth cookie) open the music home page, 2 and 4 (Google cookie only) open
 * the YouTube sign-in hand-off that the dialog's sign-in URL continues to.
 */
package unnamed;

import android.webkit.WebView;

public final class ReloadTask implements Runnable {
    public final BoolHolder finishedFlag;
    public final WebView webView;
    public final int variant;

    public ReloadTask(BoolHolder finishedFlag, WebView webView, int variant) {
        this.finishedFlag = finishedFlag;
        this.webView = webView;
        this.variant = variant;
    }

    @Override
    public final void run() {
        if (this.finishedFlag.value) {
            return;
        }
        switch (this.variant) {
            case 0:
                this.webView.reload();
                return;
            case 1:
            case 3:
                this.webView.loadUrl("https://music.youtube.com/");
                return;
            default:
                this.webView.loadUrl("https://www.youtube.com/signin?action_handle_signin=true&next=https%3A%2F%2Fmusic.youtube.com%2F");
        }
    }
}
