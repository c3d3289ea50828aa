/*
 * System bars on SDK 26 to 29: the legacy flags, where the light navigation bar flag exists.
 */
package unnamed;

import android.view.View;
import android.view.Window;

public final class InsetsControllerApi26 extends InsetsControllerImpl {
    public InsetsControllerApi26(Window window, InsetsHelper helper, int mode) {
        super(window, helper, mode);
    }

    @Override
    public final void updateNavigationBar() {
        setFlags(0, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
