/*
 * System bars of one window. Mode 1 (SDK 30 on) goes through the window's WindowInsetsController;
 * mode 0 sets the legacy system UI visibility flags on the helper's view.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public class InsetsControllerImpl extends InsetsController {
    public final Window window;
    public final InsetsHelper helper;
    /**
     * 1 routes every call through the window's WindowInsetsController; any other value uses the
     * legacy visibility flags.
     */
    public final int mode;

    public InsetsControllerImpl(Window window, InsetsHelper helper, int mode) {
        this.window = window;
        this.helper = helper;
        this.mode = mode;
    }

    /**
     * Sets the add bits, then clears the clear bits, so a bit named in both ends up cleared and
     * every other bit keeps its state.
     */
    public final void setFlags(int add, int clear) {
        View view = this.helper.view;
        view.setSystemUiVisibility((view.getSystemUiVisibility() | add) & ~clear);
    }

    @Override
    public final void hideSystemBars() {
        if (this.mode == 1) {
            // Window.getInsetsController exists only from SDK 30, which is why mode 1 is tied to
            // that range.
            this.window.getInsetsController().hide(WindowInsets.Type.systemBars());
        } else {
            setFlags(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, 0);
        }
    }

    @Override
    public final void showBarsOnSwipe() {
        if (this.mode == 1) {
            this.window.getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            // Sticky immersive lets a swipe bring the hidden bars back for a moment without
            // leaving full screen.
            setFlags(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, 0);
        }
    }

    @Override
    public final void showSystemBars() {
        if (this.mode == 1) {
            this.window.getInsetsController().show(WindowInsets.Type.systemBars());
        } else {
            // Clears exactly the three bits that hideSystemBars and showBarsOnSwipe set in mode 0.
            setFlags(0, View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public final void updateStatusBar() {
        if (this.mode == 1) {
            // A value of 0 under this mask turns the light status bar appearance off and leaves
            // other appearance bits alone.
            this.window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        } else {
            setFlags(0, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void updateNavigationBar() {
        // In mode 0 nothing happens here, since InsetsControllerApi26 overrides this to clear the
        // legacy light navigation flag.
        if (this.mode == 1) {
            this.window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
    }
}
