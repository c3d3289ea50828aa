/*
 * Lets a window's content lay out under the system bars (SDK 30 form).
 */
package unnamed;

import android.view.Window;

public final class WindowDecor {
    public static void setFitsSystemWindows(Window window, boolean fits) {
        window.setDecorFitsSystemWindows(fits);
    }
}
