/*
 * Asks for a view's window insets to be applied again, once its window is attached.
 */
package unnamed;

import android.view.View;

public final class ViewLayouts {
    public static void refresh(View view) {
        view.requestApplyInsets();
    }
}
