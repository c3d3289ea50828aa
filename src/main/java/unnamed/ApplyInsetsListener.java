/*
 * Keeps the edge-to-edge sign-in dialog clear of the system bars and the keyboard: the header is
 * pushed below the status bar and the root is padded for the sides and the bottom.
 */
package unnamed;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.melsadex.music.MainActivity;

public final class ApplyInsetsListener implements View.OnApplyWindowInsetsListener {
    public final LinearLayout header;
    public final MainActivity activity;
    public final LinearLayout root;

    public ApplyInsetsListener(LinearLayout header, MainActivity activity, LinearLayout root) {
        this.header = header;
        this.activity = activity;
        this.root = root;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        this.header.setPadding(this.header.getPaddingLeft(), this.activity.dpToPx(12) + bars.top,
                this.header.getPaddingRight(), this.header.getPaddingBottom());
        this.root.setPadding(bars.left, 0, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
    }
}
